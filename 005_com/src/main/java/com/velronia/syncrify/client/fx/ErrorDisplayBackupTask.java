/*
 * Runs one backup through its owning display off the calling thread, keeping every argument fixed
 * at construction. A failure of any kind is logged instead of being thrown, and afterwards a
 * time-limit check can log a second message, whether or not the backup succeeded.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.AppInfo;

import java.io.File;

import unnamed.StringDecoder;

class ErrorDisplayBackupTask implements Runnable {
	final ErrorDisplay owner;
	private final File source;
	private final File target;
	private final boolean firstFlag;
	private final BackupProfile profile;
	private final boolean secondFlag;

	ErrorDisplayBackupTask(ErrorDisplay _owner, File _source, File _target, boolean _firstFlag, BackupProfile _bp, boolean _secondFlag) {
		owner      = _owner;
		source     = _source;
		target     = _target;
		firstFlag  = _firstFlag;
		profile    = _bp;
		secondFlag = _secondFlag;
	}

	@Override
	public void run() {
		// The start time is taken before the backup, so the later limit check measures the whole
		// backup run.
		long t = System.currentTimeMillis();
		try {
			owner.runBackup(source, target, firstFlag, profile, secondFlag);
		} catch (Throwable t1) {
			// Catching Throwable keeps errors from ending the thread unlogged and lets the time
			// check below still run.
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + t1.getMessage(), t1);
		}
		// The time check applies only when the selection box has an entry past index 0 selected.
		if (
				owner.selectionBox.getSelectionModel().getSelectedIndex() > 0 && 
				BackupProfile.isTimeExceeded(t, profile.getTimeLimit())) {
			LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
		}
	}
}
