package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.File;

/**
 * Backup listener that logs messages and errors and ignores the remaining progress events.
 */
public class BackupListenerAdapter implements BackupListener {
    
    private boolean retryPending;   

    public void updatePercentComplete(int percentCompleted) {}
    public void incrementThreadCount() {}
    public void decrementThreadCount() {}
    public boolean isRestoreAborted() {return false; }
    public void fileProcessed(String fileName, int size, long elapsedTime) {}
    public void displayInfoMessage(String message) { LoggingFW.log(20000, this, message); }
    public void displayError(String errorMessage) { LoggingFW.log(40000, this, errorMessage);}
    public boolean askAQuestion(String question) {return true;}
    public void updateCurrentlyRunningBackupIndex(int index) {}
    
    public void displayStatus(String statusMessage) {}

    public void setLogFile(File logFile){}

    public void restoreCompleted(int noOfFiles, int noOfFolders, long noOfBytes, File folder) {}

    public void backupCompleted(int filesBackedup, long bytesTransferred, int returnCode, int filesWithError, String errorDesc, boolean updateSendFlag){};

    /**
     * @return Always 0, the first host
     */
    public int getPreferredHostIndex(){ return 0; }



    /**
     * @return Always false; this listener never aborts a backup
     */
    public boolean isBackupAborted() { return false; }

    public boolean isRetryPending() {
        return this.retryPending;
    }
    
    /**
     * Kicks off a backup run of the given profile and sets a local flag based on if the 
     * backup should be retried
     * @param profile profile to back up
     * @param idxInProfile
     * @param idxInServerList
     * @param dryRun
     */
    public void runBackup(BackupProfile profile, File idxInProfile, File idxInServerList, boolean dryRun) {
        BackupRunner br = new BackupRunner(this);
        br.debugSource = true;
        
        this.retryPending = false;
        
        if (profile.isValid()) {
            if (!profile.checkFiles(idxInProfile != null && idxInServerList != null)) {
                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + profile.getProfileName());
                
                //If the last log file was modified within the last 3 hours, report the error to the user and return
                File fLastRunLog = profile.getLastLogFile();
                
                if (fLastRunLog.lastModified() > (System.currentTimeMillis() - (3 * 60 * 60 * 1000))) {
                    displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), fLastRunLog.getAbsolutePath()));
                    backupCompleted(-1, 0, -1, profile.getErrorCode(), "", false);
                    return;
                }
               
            }
    
            int ret = 0;
            
            if ((ret = br.run(profile, idxInProfile, idxInServerList, dryRun, false)) < 0) {
                //The run failed; flag a retry if the runner asks for one
                
                if (br.shouldRetry()) this.retryPending = true;
            }

            if (!profile.isSuccessful()) {
                LoggingFW.log(40000, this, StringDecoder.xorDecode("") + profile.getProfileName());
                return;
            }
            
        } else {
            LoggingFW.log(40000, this, profile.getProfileName() + StringDecoder.xorDecode(""));
            backupCompleted(-1, 0, -1, ClientConfig.errorCount, "", false);
        }        
    
    }

}
