package eu.bratavex.mdeditor.sessions;

import eu.bratavex.mdeditor.record.PatchedRecord;
import eu.bratavex.mdeditor.record.RecordFactory;
import eu.bratavex.mdeditor.util.MetadataEditorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's editor session: the records edited and not yet committed, by id. It is kept in its
 * own file, so it outlives logins and restarts.
 */
public class Session implements Serializable {

	private static final long serialVersionUID = 6604917336407325712L;

	/**
	 * Keeps the order of first edit; adding an id again replaces its record in the same place.
	 */
	private final Map<String, PatchedRecord> records = new LinkedHashMap<String, PatchedRecord>();

	/**
	 * These are transient and come back null after deserializing, so attach must run before save
	 * or commit.
	 */
	private transient File file;
	private transient RecordFactory recordFactory;

	void attach(final File file, final RecordFactory recordFactory) {
		this.file = file;
		this.recordFactory = recordFactory;
	}

	public Collection<PatchedRecord> getRecords() {
		return records.values();
	}

	public boolean hasPatched(final String id) {
		return records.containsKey(id);
	}

	public PatchedRecord getPatched(final String id) {
		return records.get(id);
	}

	public void addPatchedRecord(final PatchedRecord record) {
		records.put(record.getId(), record);
	}

	public void save() throws MetadataEditorException {
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// Writes the whole session, replacing the file each time.
			out.writeObject(this);
		} catch (IOException e) {
			throw new MetadataEditorException("Cannot save session " + file, e);
		}
	}

	/**
	 * Writes every edited record to the record store, then empties the session.
	 */
	public void commit() throws MetadataEditorException {
		// If one save fails, the records before it are already stored, and the session keeps them
		// all because clear is not reached.
		for (PatchedRecord record : records.values())
			recordFactory.saveRecord(record);
		clear();
	}

	public void clear() throws MetadataEditorException {
		records.clear();
		save();
	}
}
