/*
 * Restores a user's Session. load names the file after the SHA-256 of the user string, in hex,
 * plus .session. It deserializes that file when it exists, or starts an empty Session otherwise,
 * then attaches the file and the record store.
 */
package eu.bratavex.mdeditor.sessions;

import com.google.common.hash.Hashing;

import eu.bratavex.mdeditor.record.RecordFactory;
import eu.bratavex.mdeditor.util.MetadataEditorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps one editor session per user, each in a file of the sessions folder named after a hash of
 * the user's key.
 */
public class SessionManager {

	private final File folder;
	private final RecordFactory recordFactory;

	public SessionManager(final String folder, final RecordFactory recordFactory) {
		this.folder = new File(folder);
		this.recordFactory = recordFactory;
	}

	public Session load(final String user) throws MetadataEditorException {
		// The same user string always gives the same file name, which is how a later login finds
		// its earlier edits.
		File file = new File(folder, Hashing.sha256().hashString(user, StandardCharsets.UTF_8) + ".session");
		Session session = new Session();
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				session = (Session) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new MetadataEditorException("Cannot load the session of " + user, e);
			}
		}
		// Both paths need this step because those Session fields are transient: without it, save
		// and commit would have no file or store.
		session.attach(file, recordFactory);
		return session;
	}
}
