/*
 * Carries a single-folder listing between client and server: writeBody lists a local directory and
 * sends its entries followed by a terminator entry, while readBody collects entries from the
 * stream and records whether their number matches the announced count. On the serving side, serve
 * checks the license state and that completeness flag, then sendChanges compares the received
 * entries with the resolved local folder and replies with the entries that are missing or differ,
 * optionally deleting local items first. The entries list is shared state: readBody and
 * writeFileEntries both append to it and sendChanges reads it.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.backup.ConfigPathResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileListing2 extends SyncResponse {
	private String directory;
	private List<FileEntry> entries;
	/**
	 * A bit set: bit 1 makes sendChanges delete stale local items, bit 2 makes it create the local
	 * folder when it is missing.
	 */
	private int options = 0;
	private String errorMessage;
	/**
	 * Set only by readBody; it stays false if readBody returns early or never runs, and serve then
	 * answers with a status instead of changes.
	 */
	private boolean complete;

	public static final String EMPTY = "";

	@Override
	public int getCode() {
		return 30;
	}

	public FileListing2(int receivedCode, long contentLength) {
		super(receivedCode, contentLength);
		entries = new ArrayList<>();
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeString(out, directory);
		writeInt(out, options);
		writeFileEntries(out); // write file entries

		// write the last entry that marks the end of the listing
		FileEntry last = new FileEntry();
		last.setName("");
		last.setSize(-1);
		last.setModified(0);

		last.writeTo(out, -1);
	}

	@Override
	protected void readBody(InputStream in) throws VelroniaException, IOException {
		directory = readString(in, 1048576);
		options = readInt(in);

		// The announced count is read before the entries, but the loop ends on the terminator, not
		// on the count; the count is only compared afterwards.
		int expectedNumEntries = readInt(in);

		// When the license state is not 1 the entries stay unread in the stream and complete stays
		// false.
		if (BackupManager.getInstance().getLicenseState() != 1) {
			return;
		}

		int counter = 0;
		while (true) {
			FileEntry tmp = new FileEntry();
			tmp.readFrom(in, false);

			// A failed FileEntry.readFrom also yields size -1 and modified 0, so a read error ends
			// the loop the same way the terminator does.
			if (tmp.getSize() == -1 && tmp.getModified() == 0) {
				break;
			}

			if (counter > expectedNumEntries) {
				LoggingFW.log(30000, this, unnamed.F.c(""));
				break;
			}
			counter++;
			entries.add(tmp);
		}

		// Example: announced 3 with the terminator after 3 entries gives true; announced 3 with
		// only 2 entries read gives false and an error message built from both counts.
		complete = expectedNumEntries == counter;

		if (!complete) {
			errorMessage = unnamed.F.c("") + expectedNumEntries
					+ unnamed.F.c("") + counter;
		}

	}

	/** Write file entries to OutputStream */
	private void writeFileEntries(OutputStream out) throws IOException {
		File dir = new File(directory);
		LoggingFW.log(10000, EMPTY, unnamed.F.c("")
				+ dir.getAbsolutePath());

		File[] children = null;
		if ((children = dir.listFiles()) == null) {
			LoggingFW.log(40000, EMPTY, unnamed.F.c("") + directory
					+ unnamed.F.c(""));
			writeInt(out, 0);
			return;
		}

		// The count written is children.length, which also counts the items skipped below that are
		// neither files nor directories.
		writeInt(out, children.length);
		LoggingFW.log(10000, EMPTY, unnamed.F.c("") + children.length);

		for (File file : children) {
			FileEntry entry = new FileEntry();
			entry.setName(file.getName());

			if (file.isDirectory()) {
				// Size -2 marks a directory; sendChanges matches it against local directories.
				entry.setSize(-2L);
				LoggingFW.log(10000, EMPTY, file.getAbsolutePath()
						+ unnamed.F.c(""));
			} else if (file.isFile()) {
				entry.setSize(file.length());
				LoggingFW.log(10000, EMPTY, file.getAbsolutePath()
						+ unnamed.F.c(""));
			} else {
				LoggingFW.log(10000, EMPTY, file.getAbsolutePath()
						+ unnamed.F.c(""));
				continue;
			}

			long lastModified = 0;
			// A negative timestamp is replaced by the current time, both in the entry and on disk,
			// so the value sent is never negative.
			if ((lastModified = file.lastModified()) < 0) {
				lastModified = System.currentTimeMillis();
				file.setLastModified(lastModified);
				LoggingFW.log(30000, this, unnamed.F.c("")
						+ file.getAbsolutePath() + unnamed.F.c(""));

			}
			entry.setModified(lastModified);

			LoggingFW.log(10000, EMPTY, unnamed.F.c("") + file.getAbsolutePath()
					+ unnamed.F.c(""));
			entry.writeTo(out, -1);

			// Entries written here are also kept in entries, so this object holds exactly what it
			// sent.
			entries.add(entry);
		}
	}

	public void setDestinationFolder(String directory) {
		this.directory = directory;
	}

	/**
	 * Indicate what actions to take on the server
	 * 
	 * @param state
	 */
	public void setOptions(int state) {
		options = state;
	}

	/**
	 * Deletes every item in the staleItems exclusively from the base folder.
	 * 
	 * @param base
	 *            the path of the folder
	 * @param staleItems
	 *            the collection of items to delete
	 */
	private void deleteStale(String base, Set<String> staleItems) {

		for (String name : staleItems) {
			File del = new File(base, name);
			LoggingFW.log(20000, EMPTY, unnamed.F.c("") + del.getAbsolutePath());

			// Items that are neither a directory nor a file are left alone; a failed delete is
			// logged and the loop moves on to the next name.
			if (del.isDirectory()) {
				if (!FileUtils.deleteRecursively(del)) {
					LoggingFW.log(40000, EMPTY, unnamed.F.c("") + del);
				}
			} else if (del.isFile()) {
				if (!del.delete()) {
					LoggingFW.log(40000, EMPTY, unnamed.F.c("") + del);
				}
			}

		}
	}

	/** Returns true if the name denotes a single item directly inside a folder. */
	private static boolean isPlainName(String name) {
		// Rejects any name that could reach outside the folder: '.', '..', absolute paths and
		// names with a separator. Example: for 'a/b', getName gives 'b', which differs, so the
		// result is false.
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		File f = new File(name);
		return !f.isAbsolute() && name.equals(f.getName());
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	public int computeVersion() {
		return options;
	}

	@Override
	protected void parseBody(String body) {
	}

	@Override
	public void writeStatus(OutputStream out, int code, String message) {
	}

	public List<FileEntry> checkFreeSpace() {
		return entries;
	}

	public String getDirectory() {
		return directory;
	}

	private void sendChanges(OutputStream out) throws IOException {
		// The received directory is mapped to a local path using the options before anything is
		// compared.
		String actualDir = ConfigPathResolver.getInstance().resolvePath(directory, options);

		File localFolder = new File(actualDir);
		LoggingFW.log(10000, this, unnamed.F.c("") + actualDir + unnamed.F.c(""));

		/** If the local directory, represented as 'directory', does not exist */
		if (!localFolder.exists()) {

			// If the client requested that directories are to be created if they do not exist
			if ((options & 2) == 2 && !localFolder.mkdirs()) {
				// Reached only when bit 2 is set and mkdirs fails; a successful mkdirs, or bit 2
				// being unset, falls through to the count -1 reply.
				LoggingFW.log(40000, this, unnamed.F.c("") + localFolder);
				StatusResponse status = new StatusResponse(sessionId, contentLength);
				status.setStatusMessage(2, unnamed.F.c("") + localFolder);
				status.writeTo(out);
				return;
			}
			// nothing to compare against yet; reply with a count of -1
			LoggingFW.log(10000, EMPTY, actualDir + unnamed.F.c(""));
			EntryListRequest sendStuff = new EntryListRequest(sessionId, contentLength);
			sendStuff.setCount(-1);
			sendStuff.writeTo(out);
			return;
		} // if (!localFolder.exists())

		File[] children = null;
		if ((children = localFolder.listFiles()) == null) {
			LoggingFW.log(40000, this, unnamed.F.c("") + actualDir + unnamed.F.c(""));
			StatusResponse status = new StatusResponse(sessionId, contentLength);
			status.setStatusMessage(2, errorMessage);
			status.writeTo(out);

			return;
		}

		// names of local items not matched by any received entry
		Set<String> staleItems = new HashSet<String>();
		// Every local name starts out stale and is removed only when an up-to-date entry matches
		// it, so a local item that differs from its entry stays in the set and is deleted under
		// bit 1.
		for (int i = 0; i < children.length; i++) {
			staleItems.add(children[i].getName());
		}

		LoggingFW.log(10000, EMPTY, unnamed.F.c("") + actualDir + unnamed.F.c("")
				+ entries.size());

		List<FileEntry> finalFileList = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {

			String serverFileName = entries.get(i).getName();
			if (!isPlainName(serverFileName)) {
				LoggingFW.log(30000, this, "Ignoring entry that is not a direct child of " + actualDir + ": "
						+ serverFileName);
				continue;
			}
			File localFile = new File(actualDir, serverFileName);

			if (localFile.exists()) {

				if (LoggingFW.isDebugEnabled(EMPTY)) {
					LoggingFW.log(10000, EMPTY, unnamed.F.c("") + localFile.getPath()
							+ unnamed.F.c("") + localFile.length() + unnamed.F.c("") + entries.get(i).getSize()
							+ unnamed.F.c("") + localFile.lastModified() + unnamed.F.c("")
							+ entries.get(i).getModified());
				}

				/** A local directory matching an entry of size -2, or a file with the same size and timestamp, is up to date */
				if (localFile.isDirectory() && entries.get(i).getSize() == -2L
						|| localFile.length() == entries.get(i).getSize()
						&& Math.abs(localFile.lastModified() - entries.get(i).getModified()) < 4000L) {
					// && binds tighter than ||, so an item is up to date when it is a directory
					// matching size -2, or has equal length with timestamps under 4000 ms apart.
					// Example: 1000 bytes at 10000 locally against 1000 bytes at 13000 gives a
					// 3000 ms gap, so the item is kept.
					staleItems.remove(localFile.getName());
				} else {
					finalFileList.add(entries.get(i));
				}
			} else {
				LoggingFW.log(10000, EMPTY, unnamed.F.c("") + localFile
						+ unnamed.F.c(""));
				finalFileList.add(entries.get(i));
			}
		} // for

		/**
		 * At this point, finalFileList contains the entries that are missing or different locally
		 */
		if ((options & 1) == 1) {
			// Deletion runs after the comparison loop, so it cannot change which entries were
			// chosen.
			deleteStale(actualDir, staleItems);
		}

		LoggingFW.log(10000, EMPTY, unnamed.F.c("") + finalFileList.size());
		// The reply carries only the missing or differing entries, together with their count.
		EntryListRequest request = new EntryListRequest(sessionId, contentLength);
		request.setCount(finalFileList.size());
		request.setEntries(finalFileList);
		request.writeTo(out);
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse res, InputStream in, OutputStream out) throws IOException {
		// The license is checked again here; when it is not 1, the client IP is logged and a
		// status with code 3 is sent back.
		if (BackupManager.getInstance().getLicenseState() != 1) {
			StatusResponse status = new StatusResponse(sessionId, contentLength);
			String str = unnamed.F.c("") + ClientIpResolver.getClientIp(req) + unnamed.F.c("");
			LoggingFW.log(40000, this, str);
			status.setStatusMessage(3, str);
			status.writeTo(out);
			return;
		}

		// Changes are computed only when readBody saw exactly the announced number of entries.
		if (complete) {
			sendChanges(out);
		} else {
			StatusResponse status = new StatusResponse(sessionId, contentLength);
			status.setStatusMessage(2, errorMessage);
			status.writeTo(out);
		}
	}

}
