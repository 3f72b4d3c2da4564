package eu.bratavex.mdeditor.controller;

/**
 * An entry of the keyword list that the edit page offers, as the page reads it in JSON.
 */
public class LSCH {

	/**
	 * The field names are the JSON keys id, name and lang.
	 */
	private final String id;
	private final String name;
	private final String lang;

	public LSCH(final String id, final String name, final String lang) {
		this.id = id;
		this.name = name;
		this.lang = lang;
	}
}
