package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

/**
 * The program's temporary files: one folder (java.io.tmpdir, or the one given to {@link #initialize(String, int)}),
 * files in it named by prefix, a counter and suffix; files older than the time-out are removed by {@link #cleanup()}.
 */
public class TempFiles {

	private static final TempFiles INSTANCE = new TempFiles();

	private File folder = new File(System.getProperty("java.io.tmpdir"));
	private String prefix = "tmp";
	private long timeout = -1;
	private long counter = System.currentTimeMillis();

	public static TempFiles getInstance() {
		return INSTANCE;
	}

	/** The folder, as the instance; {@link #getFile()} gives it as a File. */
	public static TempFiles getDirectory() {
		return INSTANCE;
	}

	/**
	 * @param prefix start of the files' names
	 * @param sessionId when >= 0 the files go into a sub-folder of that number
	 */
	public synchronized void initialize(String prefix, int sessionId) {
		if (prefix != null && prefix.length() > 0) {
			this.prefix = prefix;
		}
		File base = new File(System.getProperty("java.io.tmpdir"));
		folder = sessionId >= 0 ? new File(base, Integer.toString(sessionId)) : base;
		folder.mkdirs();
	}

	/** Files older than this many ms are removed by {@link #cleanup()}; -1 keeps them. */
	public void setTimeout(long millis) {
		this.timeout = millis;
	}

	/** Removes this program's files older than the time-out. */
	public synchronized int cleanup() {
		if (timeout < 0) {
			return 0;
		}
		int n = 0;
		File[] files = folder.listFiles();
		long cut = System.currentTimeMillis() - timeout;
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(prefix) && f.lastModified() < cut && FileUtil.deleteRecursively(f)) {
					n++;
				}
			}
		}
		return n;
	}

	public File getFile() {
		folder.mkdirs();
		return folder;
	}

	public File getTempDir() {
		return getFile();
	}

	public File getTempDirectory() {
		return getFile();
	}

	public File getTempFolder() {
		return getFile();
	}

	/** A new file name in the folder (the file is not created). */
	public synchronized File newTempFile() {
		return new File(getFile(), prefix + (counter++) + ".tmp");
	}

	public File getTempFile() {
		return newTempFile();
	}

	public File createTempFile() {
		return newTempFile();
	}

	/** A new file name holding infix (may be null). */
	public synchronized File createTempFile(String infix) {
		return new File(getFile(), prefix + (infix == null ? "" : infix) + (counter++) + ".tmp");
	}

	/**
	 * A new file in sub-folder subFolder of the folder, named name.
	 * @param deleteOnExit removed when the program ends
	 */
	public synchronized File createTempFile(String subFolder, boolean deleteOnExit, String name) {
		File dir = new File(getFile(), (subFolder == null ? "" : subFolder) + File.separator + prefix + (counter++));
		dir.mkdirs();
		File f = new File(dir, name);
		if (deleteOnExit) {
			f.deleteOnExit();
			dir.deleteOnExit();
		}
		return f;
	}

	/** A new, empty file in the folder. */
	public File createFile() throws IOException {
		return createFile(null);
	}

	/** A new, empty file in the folder whose name ends with suffix (may be null). */
	public synchronized File createFile(String suffix) throws IOException {
		File f = new File(getFile(), prefix + (counter++) + (suffix == null ? ".tmp" : suffix));
		f.createNewFile();
		return f;
	}
}
