/*
 * Lets backup or restore code run with no listener attached. Every callback is a no-op, and every
 * query returns false or 0, so a backup run with it never aborts and is never confirmed by a
 * question.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import unnamed.StringDecoder;

/**
 * A listener that ignores the events it receives and returns default values.
 */
public class NullBackupListener implements BackupEventListener {

    @Override
    public void displayError(String errorMessage) {}

    @Override
    public void updatePercentComplete(int percentComplete) {}

    @Override
    public void fileProcessed(String fileName, int percentComplete, long fileSize) {}

    @Override
    public void displayStatus(String statusMessage) {}

    @Override
    public void updateCurrentlyRunningBackupIndex(int backupIndex) {}

    @Override
    public void setLogFile(File file) {}

    @Override
    public void incrementThreadCount() {}

    @Override
    public void decrementThreadCount() {}

    @Override
    public boolean askAQuestion(String question) {
        // Declines every question, the opposite of BackupProgressTracker, which accepts all of
        // them.
        return false;
    }

    @Override
    public void backupCompleted(int objectCount, long byteCount, int pauseCount, int errorCount, String timeTaken, boolean userAbort) {}

    @Override
    public void restoreCompleted(int objectCount, int errorCount, long byteCount, File logFile) {}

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
        // Logs the stack trace of a fresh Throwable, which records the caller's path into this
        // method, then falls back to host index 0.
        LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(FileUtil.getStackTrace(new Throwable())).toString());
        return 0;
    }

    @Override
    public void displayInfoMessage(String message) {}

}
