/*
 * Sends info messages to LoggingFW at level 20000 and errors at level 40000, and ignores progress,
 * thread-count and completion callbacks. It answers true to every question and false to both abort
 * queries. runBackup drives one profile: it builds a BackupEngine around this listener, resets
 * stopRequested, and checks and prepares the profile. If preparation fails and the profile's log
 * file changed recently, it stops early; otherwise it runs the engine and records a failed run in
 * stopRequested.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * Backup listener that writes messages and errors to the log
 */
public class LoggingBackupListener  implements BackupEventListener{
	
	

	@Override
	public void restoreCompleted(int backupType, int sourceFailed, long totalSize, File target) {
		// Do nothing
	}

	@Override
	public void backupCompleted(int backupType, long sourceSize, int sourceFailed, int targetOutofSynch, String message, boolean isSuccess) {
		// Do nothing
	}

	@Override
	public void decrementThreadCount() {
				
	}

	@Override
	public boolean askAQuestion(String fileName) {
		return true; // Always return true
	}

	@Override
	public void fileProcessed(String fileName, int fileCount, long fileSize) {
		
		
	}

	@Override
	public void displayStatus(String value) {		
		
	}

	@Override
	public void incrementThreadCount() {
		
		
	}
	
	@Override
	public void displayInfoMessage(String infoMessage) { 
		LoggingFW.log(20000, this, infoMessage);
	}

	@Override
	public void displayError(String error) {
		LoggingFW.log(40000, this, error);		
	}

	
	
	private boolean stopRequested ;
	
	
	@Override
	public boolean isRestoreAborted() {
		return false;
	}
	
	public boolean isStopRequested() {
		return stopRequested;
	}



	@Override
	public int getPreferredHostIndex() {
		return 0;
	}

	@Override
	public void updatePercentComplete(int percentComplete) {
		
	}

	@Override
	public boolean isBackupAborted() {
		return  false;
	}


	@Override
	public void setLogFile(File fLogFile) {
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {
		
		
	}
	
	public void runBackup(BackupProfile bp, File fIjkFile, File fSourceRoot, boolean secondRun ) {
		
	
		
		BackupEngine be = new BackupEngine(this);
		be.started = true ;
		
		this.stopRequested = false ; // initialized here
		
		if ( bp.isValid() ) {
			
			// prepare gets true only when both fIjkFile and fSourceRoot are non-null.
			boolean inited = bp.prepare(fIjkFile != null && fSourceRoot != null);
									
			if ( inited == false  ) { 
				
				 LoggingFW.log( 40000, this, unnamed.G.L("") + bp.getDisplayName());
				 
				 File logFile = bp.getLogFile();
				
				    // 1000 * 60 * 60 * 3 = 10,800,000 ms. A log modified within that window ends
				    // the run. An older log lets the backup go ahead even though prepare failed.
				    if ( logFile.lastModified() > System.currentTimeMillis() - (1000 * 60 * 60 * 3) ) { // log file updated within the last three hours
					
						this.displayError( Localizer.getInstance().format(unnamed.G.L(""), logFile.getAbsolutePath() ) );
						// backupCompleted is empty in this class, so here the run ends with only
						// the logged error.
						backupCompleted(-1, 0, -1, bp.getId(), "", false);
						return;
					} 
			}
			
			
			
			
			int i = be.backup(bp, fIjkFile, fSourceRoot, secondRun, false);
			
			// Both a negative result and isFailed are needed to set stopRequested, which callers
			// read through isStopRequested.
			if  ( i < 0 && be.isFailed() ) { 
				stopRequested = true;
			}
			
			
			 
			// An incomplete profile is only logged; no completion callback is made on this path.
			if ( bp.isComplete() == false  ) {
				LoggingFW.log( 40000, this, unnamed.G.L("") + bp.getDisplayName());
				return;
			}
			
		} else { 
			LoggingFW.log( 40000, this, bp.getDisplayName() + unnamed.G.L("") );
			backupCompleted(-1, 0, -1, ClientSettings2.instanceCount, "", false);
		}
		
	}


}
