/*
 * Tracks local copies of remote files opened in the desktop editor and sends them back to the
 * server when they change. openForEdit builds an EditEntry holding the remote directory, name,
 * user and the file's current size and timestamp, writes that baseline to a state file beside the
 * local file, launches the editor and registers the entry. start() runs a background loop that
 * checks every entry once a second and passes changed files to the UploadCallback. After a
 * successful upload the baseline is refreshed; after a failure it is left alone, so the next pass
 * tries again. openForEdit and uploadModifiedFiles synchronize on the manager, and a callback must
 * be supplied through getInstance before the watcher finds a change.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class FileEditManager {
	/**
	 * Counts watcher passes: it goes up once per loop after the one-second sleep, and only
	 * printStatus reads it.
	 */
	private long elapsedSeconds = 0;

	private List<EditEntry> entries;
	private boolean stopRequested;
	private UploadCallback uploader;

	private static FileEditManager instance = null;

	private FileEditManager() {
		this.entries = new ArrayList<EditEntry>();
		this.stopRequested = false;
	}

	/**
	 * With deleteAll false, only files last modified more than 86,400,000 ms (24 hours) ago are
	 * removed. For example, a file written 25 hours ago is deleted and one written 23 hours ago is
	 * kept. Subdirectories are not walked and failed deletes are ignored.
	 */
	public void clearTempFiles(boolean deleteAll) {
		// Clear temp dir
		File tempDir = getTempDir();
		if (!tempDir.exists()) {
			return;
		}
		File[] files = tempDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (deleteAll || files[i].lastModified() < (System.currentTimeMillis() - 86400000L)) {
				files[i].delete();
			}
		}
	}

	/**
	 * Creates the single manager on first use. A non-null uploader replaces the stored callback,
	 * while null keeps the current one, so later callers can pass null.
	 */
	public static FileEditManager getInstance(UploadCallback uploader) {
		if (instance == null) {
			instance = new FileEditManager();
		}
		if (uploader != null) {
			instance.uploader = uploader;
		}
		return instance;
	}

	private void startWatcher() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				watchLoop();
			}
		};
		new Thread(r).start();
	}

	/**
	 * stopRequested is checked only after each one-second sleep, so a stop takes effect within
	 * about a second. Interrupts are swallowed and do not end the loop.
	 */
	private void watchLoop() {
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
			elapsedSeconds++;
			if (stopRequested) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				return;
			}
			uploadModifiedFiles();
		} while (true);
	}
	
	/**
	 * The baseline is taken before the editor opens, so it reflects the file before any edit. If
	 * edit() throws, the file is opened instead. Desktop being unsupported is reported to the
	 * callback as code 2 and I/O failures as code 3; in both cases the method returns false.
	 */
	public synchronized boolean openForEdit(File localFile, String remoteDir, String fileName, String user) {
		try {
			EditEntry entry = new EditEntry();
			entry.remoteDir = remoteDir;
			entry.remoteName = fileName;
			entry.user = user;
			entry.snapshot(localFile, true);			
			try {
				Desktop.getDesktop().edit(localFile);
			} catch (Exception e) {
				Desktop.getDesktop().open(localFile);
			}
			// The entry is registered only after the editor launched, so a launch failure leaves
			// no watched entry, although the state file has already been written.
			registerEntry(entry);

			if ( localFile.getName().equals(StringDecoder.decode(""))){
				printStatus();
			}
			return true;
		} catch (UnsupportedOperationException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + localFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
			if (uploader != null) {
				uploader.handleModificationError(localFile, 2, e.getMessage());
			}
			return false;
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + localFile.getAbsolutePath() + StringDecoder.decode("") + ioe.getMessage());
			if (uploader != null) {
				uploader.handleModificationError(localFile, 3, ioe.getMessage());
			}

			return false;
		}
	}

	public void start() {
		startWatcher();
	}

	/**
	 * Two entries are equal when their concatenated remote directory, remote name and user match.
	 * registerEntry uses this to treat a reopened remote file for the same user as one entry.
	 */
	static class EditEntry {
		String remoteDir;
		String user;
		String remoteName;
		long size = 0;
		long modified = 0;
		File file;

		@Override
		public boolean equals(Object other) {
			if (other instanceof EditEntry) {
				EditEntry ee = (EditEntry) other;
				String iSig = remoteDir + remoteName + this.user;
				String jSig = ee.remoteDir + ee.remoteName + ee.user;
				return iSig.equals(jSig);
			}
			return false;
		}

		/**
		 * With isNew true, the method captures the file's size and timestamp and binds the file.
		 * With isNew false, the caller must already have updated those fields and set file,
		 * because getStateFile reads it. A write failure is only logged.
		 */
		private void snapshot(File file, boolean isNew) {
			if (isNew) {
				size = file.length();
				modified = file.lastModified();
				this.file = file;
			}
			Properties properties = new Properties();
			properties.put("", size + "");
			properties.put("", modified + "");
			properties.put(StringDecoder.decode(""), remoteDir);
			properties.put("", remoteName);
			properties.put("", user);
			File infoFile = getStateFile();
			try {
				FileOutputStream fos = new FileOutputStream(infoFile);
				properties.store(fos, "");
				fos.close();
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + infoFile.getAbsolutePath() + StringDecoder.decode("") + ioe.getMessage());
			}
		}

		/**
		 * Binds the file and reloads the stored baseline and remote details. Returns false when no
		 * state file exists or reading fails.
		 */
		private boolean restore(File file) {
			this.file = file;
			File infoFile = getStateFile();
			if (!infoFile.exists()) {
				return false;
			}
			try {
				FileInputStream fis = new FileInputStream(infoFile);
				Properties props = new Properties();
				props.load(fis);
				size = Long.parseLong(props.getProperty("", ""));
				modified = Long.parseLong(props.getProperty("", ""));
				remoteDir = props.getProperty(StringDecoder.decode(""));
				remoteName = props.getProperty("");
				user = props.getProperty("");
				return true;
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + infoFile.getAbsolutePath() + StringDecoder.decode("") + ioe.getMessage());
			}
			return false;
		}

		private File getStateFile() {
			// The state file's path is the local file's absolute path plus a fixed suffix, so it
			// sits next to the edited copy.
			return new File(file.getAbsolutePath() + StringDecoder.decode(""));
		}
	}

	public File getTempDir() {
		// The path is built from a system property plus a fixed suffix, and the directory is
		// created if it is absent.
		File tempDir = new File(System.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		return tempDir;
	}

	private void printStatus() {
		System.out.println(StringDecoder.decode("") + !stopRequested);
		System.out.println(StringDecoder.decode("") + elapsedSeconds);
		System.out.println(StringDecoder.decode("") + entries.size());
	}

	/**
	 * An equal entry is replaced in its existing position, so reopening a file updates its local
	 * file and baseline instead of adding a duplicate. New entries are logged and appended.
	 */
	private void registerEntry(EditEntry entry) {
		for (int i = 0; i < entries.size(); i++) {
			EditEntry ee = entries.get(i);
			if (ee.equals(entry)) {
				entries.set(i, entry);
				return;
			}
		}
		LoggingFW.log(20000, this, StringDecoder.decode("") + entry.user + StringDecoder.decode(""));
		entries.add(entry);
	}

	/**
	 * A file counts as changed when its timestamp exceeds the recorded one by more than 1000 ms,
	 * or when its size differs. For example, with a recorded time of 10,000, a current time of
	 * 10,800 and the same size, nothing happens; a current time of 11,001 triggers an upload.
	 */
	private synchronized void uploadModifiedFiles() {
		for (int i = 0; i < entries.size(); i++) {
			EditEntry ee = entries.get(i);
			long actModified = ee.file.lastModified();
			long actSize = ee.file.length();
			if ((actModified > (ee.modified + 1000)) || (actSize != ee.size)) {
				try {
					// This four-second wait happens while the manager's lock is held. The size and
					// timestamp were read before the wait, so a write during the pause shows up as
					// a new change on the next pass.
					Thread.sleep(4000);
				} catch (InterruptedException ie) {
				}
				boolean uploadok = uploader.uploadModifiedFile(ee.file, ee.remoteDir, ee.remoteName, ee.user);
				if (uploadok) {
					ee.modified = actModified;
					ee.size = actSize;
					ee.snapshot(ee.file, false);
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode("") + ee.file.getName());
				}
			}
		}
	}
}
