/*
 * No-op BackupListener: notification methods do nothing, both abort checks and askAQuestion return
 * false, and getPreferredHostIndex returns 0 after logging where it was called from.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;

import unnamed.StringDecoder;

public class NullBackupListener implements BackupListener {

	@Override
	public void incrementThreadCount() {}

	@Override
	public void setLogFile(File logFile) {}

	@Override
	public void displayError(String string) {}

	@Override
	public boolean isBackupAborted() {
		return false;
	}

	@Override
	public void updatePercentComplete(int percent) {}

	@Override
	public void decrementThreadCount() {}

	@Override
	public int getPreferredHostIndex() {
		// A fresh Throwable captures the current call stack, so the log entry shows which caller
		// asked for a host index before 0 is returned.
		LoggingFW.log( 30000, this, StringDecoder.xorDecode( "" ) + CommonUtil.stackTraceToString(new Throwable()));
		return 0;
	}

	@Override
	public boolean askAQuestion(String string) {
		// Every question is answered no.
		return false;
	}

	@Override
	public void backupCompleted(int status, long transferRate, int totalFiles, int failures, String logFileName, boolean isUnattended) {
	}

	@Override
	public void displayStatus(String value) {}

	@Override
	public void fileProcessed(String sourceFileName, int httpStatus,long length) {}

	@Override
	public void restoreCompleted(int status, int bytesReceived, long l, File f) {}

	@Override
	public boolean isRestoreAborted() {
		// As with isBackupAborted, a restore is never reported as aborted.
		return false;
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {}

	@Override
	public void displayInfoMessage(String string) {}
}
