/*
 * Contract for the component that runs sync work. Callers submit or add BackupTaskSettings work,
 * query the running, paused and cancelled state and progress, and send logged events, messages and
 * status reports through it.
 */
package com.velronia.syncrify.client;

import com.velronia.syncrify.transfer.SyncItem;

import java.io.File;

public interface SyncEventListener {
	/**
	 * The five state codes are consecutive, from STATE_IDLE at 0 to STATE_FAILED at 4.
	 */
	public static final int STATE_IDLE 		= 0;

	public static final int STATE_STARTED 	= STATE_IDLE + 1;

	public static final int STATE_PAUSED 	= STATE_IDLE + 2;

	public static final int STATE_STOPPED 	= STATE_IDLE + 3;

	public static final int STATE_FAILED 	= STATE_IDLE + 4;

	public void stop();

	public int submitTask(BackupTaskSettings task, SyncItem syncItem);

	public boolean isRunning();

	public int getState();

	public boolean isPaused();

	public boolean isCancelled();

	public void addItem(String itemName, BackupTaskSettings task);

	public int getProgress();

	public void removeItem(String itemName, BackupTaskSettings task);

	public void setOption(int option, boolean yes);

	public void processFile(File file, BackupTaskSettings task);

	public void logEvent(int code, String message);

	public TransferLimits getSession();

	public void reportMessage(String message);

	public void reportStatus(BackupTaskSettings task, int requestType);

	public void clearState();

}
