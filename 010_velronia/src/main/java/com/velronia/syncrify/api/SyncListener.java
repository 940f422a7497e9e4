/*
 * Callbacks that BackupClient forwards backup engine events to: status and info lines, errors,
 * per-file results and final file and byte counts, plus an abort check the engine polls during
 * performBackup.
 */
package com.velronia.syncrify.api;

public interface SyncListener {

	public static final int STATUS_INFO = 1;
	public static final int STATUS_WARNING = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_SKIPPED = 4;
	public static final int STATUS_FATAL = 5;

	public boolean isBackupAborted();

	public void displayStatus(String statusLine);

	public void backupCompleted(int numBackedup, long numBytesBackedUp);

	public void displayError(String errorString);

	public void displayInfoMessage(String messageText);

	public void fileProcessed(String text, int errorCode, long modifiedTime);
}
