package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * This class manages temporary files.
 * <p>
 * Using this construct, you don't have to worry about which directory files are
 * created in. It is taken care of automatically. Just call the createTempfile
 * method but make sure you delete the file once you are done with it
 */
public class TempFileManager {

	private int sessionId;
	private static TempFileManager instance = null;

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	private String prefix = ""; // all temp files will start with this
	private String suffix = null;
	private static final String emptyValue = "";

	/**
	 * Set up the singleton
	 */
	private TempFileManager() {
		/*
		 * this is how we detect orphaned temporary files from earlier run(s).
		 * The files will have the same prefix but will be from a different
		 * session
		 */

	}

	/**
	 * @param prefix
	 * @param sid
	 *            If 0 or negative then generate random number as session id
	 */
	public void configure(String prefix, int sid) {
		/*
		 * Create the temporary directory if not exists
		 */
		File tmpDir = new File(getBaseDirectory());
		if (!tmpDir.exists()) {
			if (!tmpDir.mkdirs()) {
				// Just report it through sysout
				System.out.println(StringDecoder.decode("") + tmpDir);
			}
		}
		this.prefix = prefix;
		if (sid > 0) {
			sessionId = sid;
		} else {
			// Generate a random number
			sessionId = TGlob.getARandomInt(1000000, 9999999);
		}
	}

	/**
	 * Prefix made of the configured prefix followed by the session id
	 * 
	 * @return
	 */
	private String buildPrefix() {
		return prefix + "" + sessionId + "";
	}

	/**
	 * finds free space in the temporary directory.
	 * 
	 * @return amount of free space in the temporary directory
	 */
	public long getFreeSpace2() {
		return new File(getBaseDirectory()).getFreeSpace();
	}

	/**
	 * clean up old files in the base directory asynchronously
	 */
	public void cleanupAsync(final long maxAge) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				deleteOldFiles(maxAge);
			}
		};
		Thread th = new Thread(runnable);
		th.start(); // <-- start up the thread
	}

	/**
	 * get a next temp file name. It simply returns new File(tempDir,
	 * nextTempFileName). See also createTempFile.
	 * 
	 * @return next temp file name
	 */
	public File nextTempFileName() {
		return new File(getBaseDirectory(), buildPrefix() + TGlob.getARandomString(5) + ""
				+ System.currentTimeMillis() + StringDecoder.decode(""));
	}

	/**
	 * returns a file in the temporary directory for the given name. The file
	 * itself is not created.
	 * 
	 * @param name
	 *            name of the temporary file
	 * @param deleteOnExit
	 *            boolean value indicating if to delete on exit or not.
	 * @return
	 */
	public File fileFor(String name, boolean deleteOnExit) {
		File file = new File(getBaseDirectory(), buildPrefix() + name);
		if (deleteOnExit) {
			file.deleteOnExit();
		}
		return file;
	}

	public int getSessionId() {
		return sessionId;
	}

	/**
	 * If suffix is null, then .tmp will be automatically appended
	 * 
	 * @return
	 */
	public File createDefaultTempFile() {
		return createTempFile(null, true);
	}

	/**
	 * @param pfx
	 *            Will be added to prefix. Can be used to scope the file
	 *            (purpose). Example: pfx1, pfx2
	 * @return
	 */
	public File createTempFileWithInfix(String pfx) {
		return createTempFile(pfx, true);
	}

	public static TempFileManager getInstance() {
		if (instance == null) {
			instance = new TempFileManager();
		}
		return instance;
	}

	/**
	 * scans the temporary directory and delete those older then the specified
	 * age. The temp files that we are concerned with here may be those that
	 * were not properly disposed of while the program ran.
	 * 
	 * @param maxAge
	 *            Maximum allowable age in milliseconds. Files older then
	 *            (currentTime - maxAge) are deleted. Set to 0 to remove
	 *            everything.<br>
	 *            This function does not delete temporary files of the current
	 *            session.
	 */
	private void deleteOldFiles(final long maxAge) {

		long startTime = System.currentTimeMillis();
		File tmpDir = new File(getBaseDirectory());

		File[] oldTmpFiles = tmpDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name == null) {
					return false;
				}
				if (name.startsWith(prefix) && !name.startsWith(buildPrefix())) {
					return true;
				}
				return false;
			}
		});

		if (oldTmpFiles == null) {
			return;
		}
		int failCount = 0;
		int success = 0;
		long cutOff = System.currentTimeMillis() - maxAge;

		for (int i = 0; i < oldTmpFiles.length; i++) {
			if (oldTmpFiles[i].lastModified() < cutOff) {
				if (oldTmpFiles[i].delete()) {
					success++;
				} else {
					failCount++;
				}
			}
		}
		long xtime = System.currentTimeMillis() - startTime;
		LoggingFW.log(10000,
				this,
				StringDecoder.decode("") + tmpDir.getAbsolutePath() + StringDecoder.decode("")
						+ TGlob.formatTime(xtime) + StringDecoder.decode("") + success
						+ StringDecoder.decode("") + failCount);
	}

	/**
	 * Generates a temporary file name in the specified directory. The file name
	 * is comprised of a random prefix indicator. If the supplied argument is a
	 * file then the result will be a sibling, otherwise, it will be child of
	 * the supplied directory.
	 * 
	 * @param file
	 * @return file name indicated
	 */
	public File tempChildOf(File file) {
		String tempInfix = TGlob.getARandomString(8);
		if (file.isFile()) {
			return new File(file.getParentFile(), tempInfix + StringDecoder.decode(""));
		} else {
			return new File(file, tempInfix + StringDecoder.decode(""));
		}
	}

	/**
	 * returns a temporary file that is suffixed with given string
	 * 
	 * @param infix
	 * @param delOnExit
	 * @param suffix2
	 * @return
	 */
	public File createTempFile(String infix, boolean delOnExit, String suffix2) {
		File tempFile = null;
		try {
			if (null == infix) {
				tempFile = File.createTempFile(buildPrefix(), suffix2);
			} else {
				tempFile = File.createTempFile(buildPrefix() + infix, suffix2);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()
					+ StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			return null;
		}
		LoggingFW.log(10000, emptyValue, tempFile.getAbsolutePath());
		if (delOnExit) {
			tempFile.deleteOnExit();
		}
		return tempFile;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * returns the total space of the partition holding the temporary directory
	 *
	 * @return total disk space of the partition of the temporary directory
	 */
	public long getTotalSpace2() {
		return new File(getBaseDirectory()).getTotalSpace();
	}

	/**
	 * returns the base directory that stores the temporary files
	 * 
	 * @return base directory that stores the temporary files
	 */
	public String getBaseDirectory() {
		return System.getProperty(StringDecoder.decode(""));
	}

	/**
	 * creates a temp file using the configured suffix
	 * 
	 * @param ddeInfix
	 * @return
	 */
	public File createTempFile(String ddeInfix, boolean delOnExit) {
		return createTempFile(ddeInfix, delOnExit, suffix);
	}

	/**
	 * return a temporary directory
	 * 
	 * @return temporary directory
	 */
	public File createTempDirectory() {
		File tempDir = new File(getBaseDirectory(), TGlob.getARandomString(5) + "" + System.currentTimeMillis());
		tempDir.mkdirs();
		return tempDir;
	}

	/** A temporary file deleted on exit; its infix "tmp" keeps the prefix long enough when configure was not called */
	public File createTempFile() {
		return createTempFile("tmp", true);
	}

	public File createTempFile(String infix) {
		return createTempFile(infix, true);
	}

	/** @return the folder that holds the temporary files (java.io.tmpdir) */
	public String getTempFolderLocation() {
		return System.getProperty("java.io.tmpdir");
	}

	/** @return a new folder with a random name under the temporary folder */
	public File createTempFolderWithRandomName() {
		File tempDir = new File(getTempFolderLocation(), TGlob.getARandomString(8) + System.currentTimeMillis());
		tempDir.mkdirs();
		return tempDir;
	}
}
