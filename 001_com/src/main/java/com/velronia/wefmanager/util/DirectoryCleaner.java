package com.velronia.wefmanager.util;

import java.io.File;

/**
 * The results of one run of a folder clean-up, which the detailed report to the
 * administrator lists.
 */
public class DirectoryCleaner {

	long lastRunTime;
	long nextRunTime;
	int deletedFileCount;
	int scannedFileCount;
	int deletedFolderCount;
	int failedCount;
	File logFile;

	public long getLastRunTime() {
		return lastRunTime;
	}

	public long getNextRunTime() {
		return nextRunTime;
	}

	public int getDeletedFileCount() {
		return deletedFileCount;
	}

	public int getScannedFileCount() {
		return scannedFileCount;
	}

	public int getDeletedFolderCount() {
		return deletedFolderCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public File getLogFile() {
		return logFile;
	}
}
