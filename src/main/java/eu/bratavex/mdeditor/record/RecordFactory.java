/*
 * Stores each record as a UTF-8 XML file in one folder. obtainRecordForPatchEdit wraps a file's
 * text in a PatchedRecord, and saveRecord writes a record's current XML back over the same file.
 * IO failures become a MetadataEditorException naming the id.
 */
package eu.bratavex.mdeditor.record;

import eu.bratavex.mdeditor.util.MetadataEditorException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The archive's record store: a folder holding one XML file per record id.
 */
public class RecordFactory {

	private final File folder;

	public RecordFactory(final String folder) {
		this.folder = new File(folder);
	}

	public PatchedRecord obtainRecordForPatchEdit(final String id) throws MetadataEditorException {
		try {
			return new PatchedRecord(id, new String(Files.readAllBytes(file(id)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new MetadataEditorException("Cannot read record " + id, e);
		}
	}

	public void saveRecord(final PatchedRecord record) throws MetadataEditorException {
		try {
			Files.write(file(record.getId()), record.getXml().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new MetadataEditorException("Cannot write record " + record.getId(), e);
		}
	}

	private Path file(final String id) {
		// The id is used unchanged, so id av1 maps to av1.xml in the folder.
		return new File(folder, id + ".xml").toPath();
	}
}
