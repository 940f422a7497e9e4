package com.velronia.syncrify.client;

import java.io.File;

/**
 * What a backup or restore run reports to, and asks, the client that started it (the GUI, the
 * command-line client, the auto-run window). Written from the classes that implement it.
 */
public interface BackupListener {

	void displayStatus(String message);

	void displayInfoMessage(String message);

	void displayError(String message);

	/** @return the user's answer to a yes/no question */
	boolean askAQuestion(String question);

	void setLogFile(File logFile);

	void updatePercentComplete(int percent);

	void updateCurrentlyRunningBackupIndex(int index);

	void incrementThreadCount();

	void decrementThreadCount();

	/** @return the index of the server address to try first */
	int getPreferredHostIndex();

	void fileProcessed(String fileName, int httpStatus, long length);

	boolean isBackupAborted();

	boolean isRestoreAborted();

	void backupCompleted(int status, long transferRate, int totalFiles, int failures, String logFileName, boolean isUnattended);

	void restoreCompleted(int status, int fileCount, long byteCount, File folder);
}
