/*
 * Runs a backup off the caller's thread through the owner's startBackupMT and logs anything it
 * throws. Afterwards it refreshes the controls from the selected profile, but only if the
 * direction combo is past its first entry and that profile is due since the run began.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

class BackupTask implements Runnable {

	final SyncrifyClientSwing owner;
	private final File sourceDir;
	private final File targetDir;
	private final boolean forceFlag;
	private final boolean altFlag;

	BackupTask(SyncrifyClientSwing owner, File sourceDir, File targetDir, boolean forceFlag, boolean altFlag) {
		this.owner = owner;
		this.sourceDir = sourceDir;
		this.targetDir = targetDir;
		this.forceFlag = forceFlag;
		this.altFlag = altFlag;
	}

	@Override
	public void run() {
		
		// Taken before the backup starts, so the due check below measures from the start of this
		// run.
		final long ts = System.currentTimeMillis();
		try {
			owner.startBackupMT( sourceDir, targetDir, forceFlag, altFlag );
		} catch ( Throwable e ) {
			LoggingFW.log( 40000, this, CounterState.getInstance().getValueString() + e.getMessage(), e);
		}

		if ( owner.cmbDirection.getSelectedIndex() <= 0
		|| ! BackupProfile.isDueSince( ts, owner.getSelectedProfileName() ) ) {
			return;
		}

		owner.fillControlsWithProfileData( false, true, false );
	}
}
