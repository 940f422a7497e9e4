/*
 * Tracks one uploaded item (a file or a form field) within a session: bytes transferred against
 * the expected size, timestamps, error text, an abort flag and a state. Callers feed it through
 * setters such as setFilesize and setTransferredSoFar. Percent, speed, remaining time and elapsed
 * time are worked out on every call from the clock and those counters. setActive(false) closes the
 * record: when no error is recorded, the expected size becomes the amount transferred; otherwise
 * the mismatch is logged. The abort flag is only stored, and nothing in this class acts on it.
 */
package com.velronia.commons.fileupload;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

public class FileUploadStatus {

    public static enum FileUploadState {
        started,
        uploading,
        renaming,
        completed // At this point, the file is saved in the destination
    }   
    /**
     * Starts as started and changes only through setUploadState.
     */
    private FileUploadState uploadState = FileUploadState.started;
    
    private String sessionID;
    private String fileName;
    private long filesize;
    private long transferredSoFar;
    private long startedOn;
    private long lastActivityOn;
    private boolean active;
    private boolean formField;
    private String errorMessage; // If null, indicates no error
    private boolean aborted;
    
    /**
     * startedOn and lastActivityOn share the construction time, and filesize stays 0 until
     * setFilesize is called.
     */
    public FileUploadStatus(boolean isFormField) {
        startedOn = System.currentTimeMillis();
        lastActivityOn = startedOn;
        transferredSoFar = 0;
        active = true;
        formField = isFormField;
        setAborted(false);
    }
        
    /**
     * Extrapolates total time from the rate so far. For example, 2,000 of 8,000 bytes in 10,000 ms
     * gives a total of 40,000 ms, which leaves 30,000 ms. Returns "" while nothing has been
     * transferred or the size is 0.
     */
    public String calculateRemainingTime() {
        long elapsedTime = System.currentTimeMillis() - startedOn;
        if ((transferredSoFar == 0) || (filesize == 0)) {
            return "";
        }

        // The double casts keep the division from truncating, as integer division would.
        double answer = (double)elapsedTime / ((double)transferredSoFar) * (double)filesize;
        answer = answer - (double)elapsedTime;
        return TGlob.formatTimeWithUnits((long) answer) + " approx.";
    }

    /**
     * For example, 5,000 bytes in 2,000 ms gives (5,000 × 1000) / 2,000 = 2,500 bytes per second.
     */
    public String calculateSpeed() {
        long elapsedTime = System.currentTimeMillis() - startedOn;
        // Guards against dividing by zero when called in the same millisecond as the start.
        if (elapsedTime == 0) {
            return "";
        }
                
        // bytes per second
        long speed = (transferredSoFar * 1000) / elapsedTime;
        return TGlob.formatFileSize(speed) + "/second";
    }

    public String getElapsedTime() {
        long elapsedTime = System.currentTimeMillis() - startedOn;
        return TGlob.formatTimeWithUnits(elapsedTime);
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public long getFilesize() {
        return filesize;
    }
    
    public long getLastActivityOn() {
        return lastActivityOn;
    }
    
    /**
     * For example, 2,000 of 8,000 bytes gives 25.0.
     */
    public double getPercentComplete() {
        if (filesize == 0) {
            // This can happen if the uploaded file is 0 bytes in size
            LoggingFW.log(30000, this, "File size for uploaded file is 0. Cannot compute percentage.");
            return 0;
        }
        double answer = ((double)transferredSoFar / (double)filesize) * 100d; 
        return answer;
    }
    
    public String getSessionID() {
        return sessionID;
    }
    
    public long getStartedOn() {
        return startedOn;
    }
    
    public long getTransferredSoFar() {
        return transferredSoFar;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public boolean isFormField() {
        return formField;
    }
    
    public void setActive(boolean active) {        
        if (active == false) {
          if (errorMessage == null) {
              // Setting the size to the bytes read makes getPercentComplete report 100 for a
              // transfer that ended without error.
              filesize=transferredSoFar;
              // Looks like we read this from the browser and therefore read everything we had
          } else {
              LoggingFW.log(30000, this, "Error occurred while transferring file. Expected length: "+ this.filesize +", transferred: " + this.transferredSoFar +", Error: " + this.errorMessage);
          }
        }
        this.active = active;        
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }
    
    public void setFormField(boolean formField) {
        this.formField = formField;
    }
    
    public void setLastActivityOn(long lastActivityOn) {
        this.lastActivityOn = lastActivityOn;
    }
    
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
    
    /**
     * Moving startedOn shifts every derived figure: elapsed time, speed and remaining time.
     */
    public void setStartedOn(long startedOn) {
        this.startedOn = startedOn;
    }
    
    public void setTransferredSoFar(long transferredSoFar) {
        this.transferredSoFar = transferredSoFar;
    }

    /**
     * If set to true, indicates that the transfer should be stopped and if an error 
     * message should be provided. 
     */
    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    /**
     * Returns TRUE if "aborted" has been set to true. 
     */
    public boolean isAborted() {
        return aborted;
    }

    public FileUploadState getUploadState() {
        return uploadState;
    }

    public void setUploadState(FileUploadState uploadState) {
        this.uploadState = uploadState;
    }

}
