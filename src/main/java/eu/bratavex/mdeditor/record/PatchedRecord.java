package eu.bratavex.mdeditor.record;

import eu.bratavex.mdeditor.util.MetadataEditorException;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * A record of the archive as it stands with the edits of an editor session.
 */
public class PatchedRecord implements Serializable {

	private static final long serialVersionUID = -3046402734526262376L;

	private final String id;
	private final String type;
	private String xml;

	public PatchedRecord(final String id, final String xml) throws MetadataEditorException {
		this.id = id;
		this.xml = xml;
		// the local name of the creation element: avcreation or nonavcreation
		this.type = parse().valueOf("local-name(//*[local-name()='avcreation' or local-name()='nonavcreation'])");
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getXml() {
		return xml;
	}

	/**
	 * Applies the patches in order to the record as it stands, so they add to earlier edits.
	 */
	public void setPatches(final List<Patch> patches) throws MetadataEditorException {
		// Parses the current xml, so each call builds on the edits already made.
		Document document = parse();
		try {
			for (Patch patch : patches)
				patch.apply(document);
		} catch (DocumentException e) {
			throw new MetadataEditorException("Invalid subtree in a patch of record " + id, e);
		}
		// xml changes only after every patch has applied; on a failure the record keeps its
		// earlier text and earlier edits.
		xml = document.asXML();
	}

	private Document parse() throws MetadataEditorException {
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			throw new MetadataEditorException("Invalid XML in record " + id, e);
		}
	}
}
