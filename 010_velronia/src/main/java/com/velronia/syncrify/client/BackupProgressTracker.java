/*
 * Records the events of one file backup so a caller can poll the outcome instead of handling
 * callbacks. startBackupAsync stores the file and runs runBackup on a new thread. runBackup passes
 * this object to a BackupEngine both as the constructor argument and as the listener, so the
 * engine's calls to the setters, milestoneAchived and the message methods fill the fields. When
 * called, buildResults turns those fields into a CRLF-separated report in infoMessage and clears
 * statusMessage. The completed flag is false during the run and true afterwards, even on failure,
 * so a poller knows when getErrorMessage or getInfoMessage are final.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class can be used to track the progress of synchronization so that the invoker can look inside
 * it at his or her convenience. In addition to keeping track of the progress it also implements few
 * methods of the listener.
 *
 */
public class BackupProgressTracker implements BackupEventListener, SyncProgressListener {

    /**
     * Timestamps in milliseconds, set only by milestoneAchived. Any milestone that never arrives
     * leaves its field at 0.
     */
    private long startTime;
    private long scanEndTime;
    private long endTime;
    private File backupFile;
    private boolean completed;

    /**
     * The report counts and lists these block numbers, so their order here is the order printed.
     */
    private List<Integer> unmatchingBlocks;

    /**
     * deltaSize and blockSize stay -1 until their setters run, and buildResults prints whatever
     * value is present.
     */
    private long deltaSize     = -1;
    private long lmdOnClient   = 0L;
    private long lmdOnServer   = 0L;
    private long sizeOnClient  = 0L;
    private long sizeOnServer  = 0L;
    private long totalBlocks   = 0;

    private String errorMessage;
    private String statusMessage;
    private String infoMessage;
    private static final String EMPTY = "";

    private int blockSize        = -1;


    /**
     * Constructor, just initialize few class variables
     */
    public BackupProgressTracker() {
        // The capacity of 100 is only a starting size; the list grows as blocks are added.
        unmatchingBlocks = new ArrayList<>(100);
    }

    /**
     * Tells if the synchronization has completed or not.
     * @return true if the synchronization has completed, false otherwise
     */
    public boolean isCompleted() {
        // Only runBackup writes this flag, setting it true after the engine call returns or
        // throws.
        return completed;
    }


    public String getInfoMessage() {
        return infoMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public List<Integer> getUnMatchingBlockList() {
        // Returns the field itself rather than a copy, so entries added through the returned list
        // are what buildResults counts and prints.
        return unmatchingBlocks;
    }
    @Override
    public void setSizeOnClient(long sizeOnClient) {
        this.sizeOnClient = sizeOnClient;
    }
    @Override
    public void displayError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void updateStatus(String statusMessage) {
        this.statusMessage = statusMessage;
    }
    @Override
    public void fileProcessed(String fileName, int percentComplete, long processed) {

    }
    @Override
    public boolean askAQuestion(String question) {
        // Logs the event and answers yes to every question without asking anyone.
        LoggingFW.log(40000, this, StringDecoder.decode(""));

        return true;
    }

    /**
     * Reads backupFile, which only startBackupAsync assigns, so it needs that method to have run
     * first. Each line ends with CRLF.
     */
    @Override
    public void buildResults() {
        StringBuffer buffer = new StringBuffer();
        String newLine = "\r\n";

        // build text
        buffer.append(StringDecoder.decode("")).append(backupFile.getName()).append(newLine);

        buffer.append(StringDecoder.decode(""))
              .append(FileUtil.formatBytes(sizeOnClient)).append(StringDecoder.decode(""))
              .append(FileUtil.formatMegabytes(sizeOnClient)).append(StringDecoder.decode("")).append(newLine);

        buffer.append(StringDecoder.decode(""))
              .append(FileUtil.formatBytes(sizeOnServer)).append(StringDecoder.decode(""))
              .append(FileUtil.formatMegabytes(sizeOnServer)).append(StringDecoder.decode("")).append(newLine);

        // Scan time is scanEndTime - startTime and transfer time is endTime - scanEndTime. For
        // example, milestones at 1000, 1500 and 4000 ms give 500 and 2500.
        buffer.append(StringDecoder.decode("")).append(scanEndTime - startTime).append(StringDecoder.decode("")).append(newLine);
        buffer.append(StringDecoder.decode("")).append(endTime - scanEndTime).append(StringDecoder.decode("")).append(newLine);
        buffer.append(StringDecoder.decode("")).append(FileUtil.formatTime(lmdOnClient)).append(newLine);
        buffer.append(StringDecoder.decode("")).append(FileUtil.formatTime(lmdOnServer)).append(newLine);
        buffer.append(StringDecoder.decode("")).append(totalBlocks).append(newLine);
        buffer.append(StringDecoder.decode("")).append(blockSize).append(StringDecoder.decode("")).append(newLine);
        // Matching blocks are derived, not recorded: 10 total blocks with 3 unmatched prints 7.
        buffer.append(StringDecoder.decode("")).append(totalBlocks - unmatchingBlocks.size()).append(newLine);
        buffer.append(StringDecoder.decode("")).append(unmatchingBlocks.size()).append(newLine);
        buffer.append(StringDecoder.decode("")).append(FileUtil.formatBytes(deltaSize)).append(StringDecoder.decode("")).append(newLine);

        // The block list section is appended only when at least one block differed.
        if (unmatchingBlocks.size() > 0) {
            buffer.append(newLine).append(StringDecoder.decode(""));
            for (int i=0; i < unmatchingBlocks.size(); i++) {
                // The separator goes before every entry except the first, so [4, 9, 12] prints 4,
                // then separator and 9, then separator and 12.
                if (i == 0) {
                    buffer.append(unmatchingBlocks.get(i));
                } else {
                    buffer.append(StringDecoder.decode("")).append(unmatchingBlocks.get(i));
                }
            }
            buffer.append(StringDecoder.decode(""));
        }
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        infoMessage   = buffer.toString();
        // Status is cleared once the summary exists, so a poller that checks status sees nothing
        // stale.
        statusMessage = EMPTY;
    }

    @Override
    public void setDeltaSize(long deltaSize) {this.deltaSize = deltaSize;}

    @Override
    public void incrementThreadCount() {}

    @Override
    public void decrementThreadCount() {}

    @Override
    public void restoreCompleted(int objectCount, int errorCount, long byteCount, File logFile) {}

    @Override
    public void setLMDOnClient(long val) {this.lmdOnClient = val;}

    @Override
    public void setLMDOnServer(long val) {this.lmdOnServer = val;}

    @Override
    public void setBlockSize(int blockSize) {this.blockSize = blockSize;}

    @Override
    public void setTotalBlocks(int totalBlocks) {this.totalBlocks = totalBlocks;}

    @Override
    public void setLogFile(File logFile) {}

    @Override
    public void displayStatus(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public void updatePercentComplete(int percentage) {

    }

    @Override
    public void updateCurrentlyRunningBackupIndex(int index) {

    }

    @Override
    public void setSizeOnServer(long sizeOnServer) {
        this.sizeOnServer = sizeOnServer;
    }

    @Override
    public void backupCompleted(int nSent, long nBytesSent, int nPaused, int nErrors, String aTime, boolean userAbort) {
    }

    @Override
    public boolean isRestoreAborted() {
        return false;
    }

    @Override
    public boolean isBackupAborted() {
        return false;
    }

    @Override
    public int getPreferredHostIndex() {
        return 0;
    }

    @Override
    public void milestoneAchived(int milestone) {
        // Only milestones 0, 1 and 2 are recorded. Any other value is ignored, and a repeated
        // milestone overwrites the earlier time.
        switch (milestone) {
            case 0:
                startTime = System.currentTimeMillis();
                break;
            case 1:
                scanEndTime = System.currentTimeMillis();
                break;
            case 2:
                endTime = System.currentTimeMillis();
                break;
        }
    }


    @Override
    public void displayInfoMessage(String message) {
        this.infoMessage = message;
    }


    //==============================================================================
    /**
     * Create a task to synchronize a single file in a new thread.
     */
    public void startBackupAsync(final File backupFile, final File backupFolder, final BackupProfile backupProfile, final String secretKey) {
        // Assigned on the calling thread before the new thread starts, so buildResults can read
        // the name during the run.
        this.backupFile = backupFile;
        // Each call starts a separate thread that nobody joins. isCompleted is the only way to
        // learn that it finished.
        Runnable task = new Runnable(){
            public void run() {
                LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
                runBackup(backupFile, backupFolder, backupProfile, secretKey);
                LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
            }
        };
        (new Thread(task)).start();
    }
    protected void runBackup(final File backupFile, final File backupFolder, final BackupProfile backupProfile, final String secretKey) {
        BackupEngine sbackup = new BackupEngine(this);
        // Reset before the engine runs, so a tracker reused for a second backup reports itself
        // unfinished again.
        completed = false;

        try {
            sbackup.backup(backupProfile, backupFile, backupFolder, secretKey, this, backupProfile.getSettings());

        } catch (VelroniaException t) {
            LoggingFW.log(40000, this, t.getMessage());
            this.displayError(t.getMessage());
        } catch (Throwable t) {
            LoggingFW.log(40000, this, new StringBuilder(t.getClass().getName()).append(StringDecoder.decode("")).append(t.getMessage()).toString());
            this.displayError(t.getMessage());
        }
        // Reached on success and after either catch, so pollers stop waiting even on failure.
        completed = true;
    }
}
