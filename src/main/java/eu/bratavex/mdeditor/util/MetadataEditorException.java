package eu.bratavex.mdeditor.util;

/**
 * Thrown when a record or an editor session can't be read or written.
 */
public class MetadataEditorException extends Exception {

	private static final long serialVersionUID = 2390872645177370182L;

	/**
	 * Checked, so callers must handle or declare every read and write failure.
	 */
	public MetadataEditorException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
