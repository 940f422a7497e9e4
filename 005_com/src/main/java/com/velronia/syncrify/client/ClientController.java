/*
 * Contract for the client's controller: running, paused and connected state, status, progress and
 * error reporting, starting and stopping a sync, and per-job file handling and comparison. The int
 * constants at the end name states from idle (0) to running (4).
 */
package com.velronia.syncrify.client;

import com.velronia.syncrify.transfer.FileSyncItem;

import java.io.File;
import java.util.List;

public interface ClientController {
	public boolean isRunning();
	public void setStatus(String message, SyncJobConfig job);
	public int getState();
	public void setFlag(int key, boolean value);
	public void logMessage(String message);
	public int getRetryCount();
	public byte[] buildPayload(SyncJobConfig job, String serverFqpn, List<File> files);
	public void reportError(int editMode, String message);
	public void startSync();
	public void setProgress(SyncJobConfig job, int percent);
	public int compareWith(SyncJobConfig d2, FileSyncItem remote);
	public boolean isPaused();
	public void applyChange(String key, SyncJobConfig job);
	public boolean isConnected();
	public void processFile(File setupFile, SyncJobConfig job) ;
	public void stopSync();
	public ProgressState getSyncStats();
	/**
	 * States are plain ints compared by value, so any added state needs a value distinct from 0 to
	 * 4.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_STARTING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_STOPPED = 3;
	public static final int STATE_RUNNING = 4;
}
