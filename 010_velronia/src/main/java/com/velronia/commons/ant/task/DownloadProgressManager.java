package com.velronia.commons.ant.task;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A central location where all threads can report the status of downloads
 * 
 * 
 */
public class DownloadProgressManager {

    private int total;

    private int soFar;

    private String fileName;

    private int errorCount;

    private String lastErrorMessage;

    /**
     * Number of distinct downloads reported through addProgress
     */
    private int downloadCount;

    /**
     * Number of downloads marked as completed
     */
    private int finishCount;

    /**
     * Set to true when all jobs are complete.
     */
    private boolean jobFinished = false;

    static private DownloadProgressManager instance = null;

    /**
     * True = do NOT reset the file names and counters; update each of the file
     * name's progress.
     */
    private boolean multipleDownloads;

    /**
     * Supporting class to hold details of progress
     * 
     * 
     */
    class DownloadFileHolder {
        int total;

        String fileName;

        int soFar;
    }

    /**
     * Holds the list of the files being downloaded currently
     */
    private Hashtable<String, DownloadFileHolder> fileHolders;

    private DownloadProgressManager() {
        multipleDownloads = false;
        fileHolders = new Hashtable<String, DownloadFileHolder>(5);
        resetCounters();
    }

    public synchronized void incrementErrorCount() {
        errorCount++;
    }

    public static DownloadProgressManager getInstance() {
        if (instance == null) {
            instance = new DownloadProgressManager();
        }
        return instance;
    }

    public void enableMultipleDownloads(boolean flag) {
        multipleDownloads = flag;
    }

    public void resetCounters() {
        if (multipleDownloads) {
            fileHolders = new Hashtable<String, DownloadFileHolder>(5);
        } else {
            jobFinished = false;
            fileName = "";
            soFar = -1;
            total = -1;
            downloadCount = 0;
            errorCount = 0;
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    public synchronized void setLastErrorMessage(String errorMessage) {
        this.lastErrorMessage = errorMessage;
    }

    /**
     * Returns the list of file name currently being downloaded
     */
    public List<String> getCurrentFileNames() {
        if (multipleDownloads) {
            Enumeration<String> enumeration = fileHolders.keys();
            List<String> list = new ArrayList<String>(fileHolders.size());
            while (enumeration.hasMoreElements()) {
                list.add(enumeration.nextElement());
            }
            return list;
        }
        return null;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public int getTotal() {
        return total;
    }

    public int getSoFar() {
        return soFar;
    }

    public boolean isJobFinished() {
        return jobFinished;
    }

    /**
     * Marks the download of a particular file completed
     * 
     * @param fileName
     */
    public void downloadCompleted(String fileName) {
        DownloadFileHolder downloadFileHolder = fileHolders.get(fileName);
        if (downloadFileHolder != null) {
            fileHolders.remove(fileName);
        }
        if (!multipleDownloads) {
            soFar = total;
        }
        finishCount++;
    }

    /**
     * Adds information about a download
     * 
     * @param fileName Name of the file
     * @param soFar Number of bytes or KB downloaded
     * @param total Number of bytes of KB in the file
     */
    public void addProgress(String fileName, int soFar, int total) {

        if (!fileName.equals(this.fileName)) {
            downloadCount++;
        }
        // in multiple download mode, keep the progress of each file separately.
        if (multipleDownloads) {
            DownloadFileHolder downloadFileHolder = (DownloadFileHolder) fileHolders.get(fileName);
            if (downloadFileHolder == null) {
                downloadFileHolder = new DownloadFileHolder();
                downloadFileHolder.fileName = fileName;
                downloadFileHolder.total = total;
                fileHolders.put(fileName, downloadFileHolder);
            }
            downloadFileHolder.soFar = soFar;
            return;
        }
        this.fileName = fileName;
        this.soFar = soFar;
        this.total = total;
    }

    public float getPercentDone(String fileName) {

        if (multipleDownloads) {
            DownloadFileHolder downloadFileHolder = fileHolders.get(fileName);
            if (downloadFileHolder == null) {
                return -1;
            }
            return (float) downloadFileHolder.soFar / downloadFileHolder.total * 100;
        }

        if (this.soFar <= 0 || this.total <= 0) {
            return 0;
        }
        float percent = (float) this.soFar / (float) this.total;
        return percent * 100;
    }

    public String getPercentDoneStr(String fileName) {
        float percent = getPercentDone(fileName);
        if (percent <= 0) {
            return "";
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        return nf.format(percent) +  StringDecoder.decode("")  ;
    }

    public int getFinishCount() {
        return finishCount;
    }

    public int getdownloadCount() {
        return downloadCount;
    }

    public void markTheJobFinished() {
        this.jobFinished = true;
    }
}
