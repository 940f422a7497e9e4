/*
 * Hands out temp files and directories whose names start with a per-run prefix, and deletes stale
 * files left by other runs that share the same configured prefix. The per-run prefix is the
 * configured prefix followed by a sequence number. configure should run first: it sets prefix and
 * sequence and creates the directory named by getTempDir. The createTempFile methods go through
 * File.createTempFile, which uses the JVM's default temporary-file directory. createNamedFile,
 * createUniqueFile, createTempDir and the cleanup build paths under getTempDir instead. All
 * callers share one lazily created instance, so prefix, sequence and suffix are global.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class AppEnvironment {

	private String prefix = "";
	/**
	 * Zero until configure runs; configure then sets it to the caller's positive value or a random
	 * seven-digit one.
	 */
	private int sequence;

	private static final String EMPTY = "";
	/**
	 * Null lets File.createTempFile fall back to its default ".tmp" suffix.
	 */
	private String suffix = null;
	private static AppEnvironment instance = null;


	private AppEnvironment() {
	}

	public static AppEnvironment getInstance() {

		if (instance == null) {

			instance = new AppEnvironment();
		}
		
		return instance;
	}

	public File createDefaultTempFile() {
		return createTempFile(null, true);
	}

	public File createTempFile(String filePattern, boolean shouldDeleteOnExit)  {
		return createTempFileWithSuffix(filePattern, shouldDeleteOnExit, suffix);
	}

	/**
	 * Returns null, after logging, when the file can't be created. File.createTempFile also needs
	 * a prefix of at least three characters. Calling this with a null pattern before configure
	 * uses the prefix "0", so it throws IllegalArgumentException, which is not caught here.
	 */
	public File createTempFileWithSuffix(String filePattern, boolean shouldDeleteOnExit, String suffix)  {

		File file = null;

		try {

			if (filePattern == null) {

				file = File.createTempFile(getFilePrefix(), suffix);
			}else {

				file = File.createTempFile(getFilePrefix() + filePattern, suffix);
			}
		} catch (IOException e) {

			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage() + unnamed.F.c("") + System.getProperty(unnamed.F.c("")));
			return null;
		}

		LoggingFW.log(10000, EMPTY, file.getAbsolutePath());

		// The file already exists on disk here; deleteOnExit only schedules its removal at JVM
		// shutdown.
		if(shouldDeleteOnExit) {

			file.deleteOnExit();
		}

		return file;
	}
	
	public void configure(String prefix, int sequence) {

		File dir = new File(getTempDir());
		if (!dir.exists()) {

			// A failed mkdirs is only reported on standard output, and configuration still goes
			// ahead.
			if (!dir.mkdirs()) {

				System.out.println(unnamed.F.c("") + dir);
			}
		}

		this.prefix = prefix;

		if (sequence > 0) {

			this.sequence = sequence;
		}else {

			// A non-positive input gets a random seven-digit sequence. This keeps getFilePrefix
			// distinct between runs sharing a prefix, so deleteOldFiles in one run skips only that
			// run's own files.
			this.sequence = CommonUtil.randomInt(1000000, 9999999);
		}
	}

	public long getFreeSpace2() {

		return new File(getTempDir()).getFreeSpace();
	}

	public long getTotalSpace2() {

		return new File(getTempDir()).getTotalSpace();
	}

	/**
	 * Builds a path only and creates nothing. A file argument is replaced by its parent directory,
	 * so the random name lands beside that file.
	 */
	public File randomFileIn(File dir) {

		String name = CommonUtil.randomAlphanumeric(8);
		if (dir.isFile()) {

			return new File(dir.getParentFile(), name + unnamed.F.c(""));

		}else {

			return new File(dir, name + unnamed.F.c(""));
		}
	}

	/**
	 * Path only, not created: the prefix, five random characters and the current millisecond time
	 * make a clash unlikely.
	 */
	public File createUniqueFile() {

		File file = new File(getTempDir(), getFilePrefix() + CommonUtil.randomAlphanumeric(5) + EMPTY 
				+ System.currentTimeMillis() + unnamed.F.c(""));
		return file;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Each call starts a new thread for the deletion, so the caller doesn't wait on directory I/O.
	 */
	public void cleanupInBackground(final long olderThan) {

		Runnable noname = new Runnable() {

			@Override
			public void run() {

				deleteOldFiles(olderThan);
			}
		};

		new Thread(noname).start();
	}


	/**
	 * For prefix "job" and sequence 1234567 this gives "job1234567".
	 */
	private String getFilePrefix() {
		return prefix + EMPTY + sequence + EMPTY ;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * olderThan arrives as an age in milliseconds and is turned into a cutoff time further down.
	 */
	private void deleteOldFiles(long olderThan) {

		int deleted = 0;
		int failed = 0;
		
		long start = System.currentTimeMillis();

		File tempDir = new File(getTempDir());
		File[] files = tempDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {

				// With prefix "job" and sequence 1234567, "job7654321a.tmp" is accepted, while
				// "job1234567a.tmp" and "other.tmp" are not. A name that merely extends this run's
				// digits, such as "job12345678", is also skipped.
				if (name == null) {

					return false;
				}else if (name.startsWith(prefix) && !name.startsWith(getFilePrefix()) ) {	// Exclude our own files. 

					return true;

				} else {

					return false;
				}
			}
		});

		// listFiles returns null when the directory doesn't exist or can't be read.
		if (files == null) {
			return;
		}

		// For olderThan 3600000 the cutoff is one hour ago. Only files modified before it are
		// deleted, and failed deletions are counted, not retried.
		olderThan = System.currentTimeMillis() - olderThan;
		for (int i = 0; i < files.length; i++) {

			if(files[i].lastModified() < olderThan) {

				if(files[i].delete()) {
					deleted++;
				}else {

					failed++;
				}
			}
		}
		
		long elapsed = System.currentTimeMillis() - start;
		LoggingFW.log(10000, this, unnamed.F.c("") + tempDir.getAbsolutePath() + unnamed.F.c("") + CommonUtil.formatDuration(elapsed) + unnamed.F.c("") + deleted + unnamed.F.c("") + failed);

	}

	public File createTempFileDeleteOnExit(String filePattern) {

		return createTempFile(filePattern, true);
	}

	public File createNamedFile(String filePattern, boolean shouldDeleteOnExit) {

		// The file is not created here; deleteOnExit still applies if something creates it later.
		File file = new File(getTempDir(), getFilePrefix() + filePattern);

		if(shouldDeleteOnExit) {

			file.deleteOnExit();
		}
		return file;
	}

	public String getTempDir() {

		return System.getProperty(unnamed.F.c(""));
	}

	public String getSuffix() {
		return suffix;
	}

	public String getPrefix() {
		return prefix;
	}
	
	/**
	 * Creates the directory at once; a mkdirs failure is ignored and the File is returned anyway.
	 */
	public File createTempDir() {
		
		File dir = new File(getTempDir(), CommonUtil.randomAlphanumeric(5) + EMPTY + System.currentTimeMillis());
		dir.mkdirs();
		return dir;
	}
}
