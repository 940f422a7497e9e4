/*
 * Acts as its own listener for a backup run: runSync hands this object to BackupRunner, which
 * reports milestones, sizes, timestamps, block data and messages through the listener callbacks,
 * each stored in a field. startInBackground runs runSync on a new thread, and callers poll
 * isCompleted, getError, getStatus and getInfoMessage to follow it. buildResults turns the stored
 * fields into a text report in infoMessage, so it relies on the milestone and size callbacks
 * having fired first and on startInBackground having set sourceFile.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Runs a single sync task and collects the statistics reported by the backup runner.
 */
public class SyncTask implements BackupListener, BackupListener2 {

	private static final String EMPTY = ""; //$NON-NLS-1$
	/**
	 * Stays -1 until setBlockSize is called, so the report shows -1 if the runner never reports a
	 * block size; deltaSize below works the same way.
	 */
	private int blockSize = -1;
	private long serverLmd;
	private String infoMessage;
	private long totalBlocks;
	private long deltaSize = -1;
	/**
	 * getUnMatchingBlockList hands out this same list, and buildResults reads its size, so any
	 * entries added through the returned list count as unmatched blocks.
	 */
	private List<Integer> unmatchingBlocks;
	private long sizeOnServer;
	private long sizeOnClient;
	private long clientLmd;
	private String error;
	private String status;
	private File sourceFile;
	private long startTime;
	private long scanEndTime;
	private long endTime;
	/**
	 * Set false when runSync starts and true after it returns, whether the run succeeded or threw.
	 */
	private boolean completed;
	
	/**
	 * Runs the sync task on a new thread.
	 */
	public void startInBackground(File source, File target, BackupProfile p, String taskId) {
		// Set on the calling thread before the new thread starts, because buildResults reads its
		// name for the report's first line.
		sourceFile = source;
		final File s1 = source;
		final BackupProfile p1 = p;
		final String taskId1 = taskId;
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				LoggingFW.log(10000, "", StringDecoder.xorDecode("")); //$NON-NLS-1$
				runSync(s1, target, p1, taskId1);
				LoggingFW.log(10000, "", StringDecoder.xorDecode("")); //$NON-NLS-1$
			}
		};
		
		// Returns at once without keeping the thread, so progress is visible only through
		// isCompleted and the getters.
		new Thread(r).start();
	}
	

	@Override
	public void backupCompleted(int count, long timeTaken, int backupCounter, int logCount, 
		String h, boolean processedPomf) {}


	@Override
	public void milestoneAchived(int milestone) {
		// Milestones 0, 1 and 2 stamp the start, scan end and end times in milliseconds; other
		// values are ignored. buildResults reports scan end minus start and end minus scan end, so
		// stamps 1000, 4000 and 9000 give 3000 and 5000.
		if(milestone == 0)
			startTime = System.currentTimeMillis();
		else if(milestone == 1)
			scanEndTime = System.currentTimeMillis();
		else if(milestone == 2)
			endTime = System.currentTimeMillis();

	}

	@Override
	public void fileProcessed(String name, int i, long size) {}

	@Override
	public boolean askAQuestion(String question) {
		LoggingFW.log(40000, this, StringDecoder.xorDecode("")); //$NON-NLS-1$
		// Each question is logged and answered yes, so the run never waits on a user.
		return true;
	}

	@Override
	public int getPreferredHostIndex() { return 0; }

	@Override
	public void displayError(String error) { this.error = error; }

	@Override
	public void displayInfoMessage(String error) { this.infoMessage = error; }

	@Override
	public void updatePercentComplete(int p) {}

	@Override
	public void displayStatus(String subTask) { status = subTask; }

	@Override
	public void restoreCompleted(int i, int j, long k, File f) {}

	@Override
	public void setSizeOnServer(long fileSize) { sizeOnServer = fileSize; }

	@Override
	public void incrementThreadCount() {}

	@Override
	public void decrementThreadCount() {}


	@Override
	public boolean isBackupAborted() { return false; }

	@Override
	public boolean isRestoreAborted() { return false; }

	@Override
	public void setLogFile(File f) {}

	@Override
	public void setLMDOnServer(long timestamp) { serverLmd = timestamp; }

	@Override
	public void setLMDOnClient(long timestamp) { clientLmd = timestamp; }

	@Override
	public void setTotalBlocks(int v) { totalBlocks = v; }

	@Override
	public void setDeltaSize(long v) { deltaSize = v; }

	@Override
	public void setSizeOnClient(long fileSize) { sizeOnClient = fileSize; }

	@Override
	public List<Integer> getUnMatchingBlockList() { return unmatchingBlocks; }

	@Override
	public void setBlockSize(int blockSizeUsed) { blockSize = blockSizeUsed; }

	@Override
	public void updateCurrentlyRunningBackupIndex(int indexInProgress) { }

	
	/**
	 * Runs the sync task. This is a blocking call; errors are logged and kept as the error message.
	 * 
	 * @param source
	 * @param target
	 * @param p
	 * @param taskId
	 */
	protected void runSync(File source, File target, BackupProfile p,  String taskId) {
		// This object is passed both to the runner's constructor and as the listener argument
		// below.
		BackupRunner runner = new BackupRunner(this);
		completed = false;
		try {
			runner.runBackupTaskStandalone(p, source, target, taskId, this, p.isCleanupEnabled());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			displayError(e.getMessage());
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getClass().getName() + StringDecoder.xorDecode("") + e.getMessage()); //$NON-NLS-1$
			displayError(e.getMessage());
		}
		// Reached on both success and failure; getError tells them apart.
		completed = true;

	}	

	public String getError() {return error;}
	
	public boolean isCompleted() {
		return completed;
	}

	
	public SyncTask() {
		clientLmd = 0;
		serverLmd = 0;
		sizeOnClient = 0;
		sizeOnServer = 0;
		totalBlocks= 0;
		unmatchingBlocks = new ArrayList<Integer>(100);
	
	}

	/**
	 * Build the results of the Sync task. Put them in the info message.
	 */
	@Override
	public void buildResults() {

		StringBuffer sb = new StringBuffer();
		
		final String nl = "\r\n";			 //$NON-NLS-1$
		sb.append(StringDecoder.xorDecode("")).append(sourceFile.getName()).append(nl);			  //$NON-NLS-1$
		
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatNumber(sizeOnClient)).append(StringDecoder.xorDecode("")) //$NON-NLS-1$ //$NON-NLS-2$
			.append(CommonUtil.formatByteSize(sizeOnClient)).append(StringDecoder.xorDecode("")).append(nl);			 //$NON-NLS-1$
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatNumber(sizeOnServer)).append(StringDecoder.xorDecode("")) //$NON-NLS-1$ //$NON-NLS-2$
			.append(CommonUtil.formatByteSize(sizeOnServer)).append(StringDecoder.xorDecode("")).append(nl); //$NON-NLS-1$
		
		sb.append(StringDecoder.xorDecode("")).append((this.scanEndTime - startTime)).append(StringDecoder.xorDecode("")).append(nl);     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append(StringDecoder.xorDecode("")).append((endTime - scanEndTime)).append(StringDecoder.xorDecode("")).append(nl); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatDateTime2(clientLmd)).append(nl);		 //$NON-NLS-1$
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatDateTime2(serverLmd)).append(nl);		 //$NON-NLS-1$
		
		sb.append(StringDecoder.xorDecode("")).append(totalBlocks).append(nl);	 //$NON-NLS-1$
		sb.append(StringDecoder.xorDecode("")).append(blockSize).append(StringDecoder.xorDecode("")).append(nl);	 //$NON-NLS-1$ //$NON-NLS-2$
		// Matched blocks are the total minus the unmatched ones, so 50 blocks with 3 in the list
		// gives 47.
		sb.append(StringDecoder.xorDecode("")).append(totalBlocks - unmatchingBlocks.size()).append(nl);	 //$NON-NLS-1$
		sb.append(StringDecoder.xorDecode("")).append(unmatchingBlocks.size()).append(nl);	 //$NON-NLS-1$
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatNumber(deltaSize)).append(StringDecoder.xorDecode("")).append(nl);  //$NON-NLS-1$ //$NON-NLS-2$

		// Unmatched block numbers are listed only when there are any, with a separator before
		// every number but the first.
		if(unmatchingBlocks.size() > 0) {
			sb.append(nl).append(StringDecoder.xorDecode(""));  //$NON-NLS-1$
			for(int i=0; i < unmatchingBlocks.size(); i++) {
				if(i == 0)
					sb.append(unmatchingBlocks.get(i));
				else {
					sb.append(StringDecoder.xorDecode("")).append(unmatchingBlocks.get(i)); //$NON-NLS-1$
				}
					
				
			}
			sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$
		}
		
		LoggingFW.log(20000, this, StringDecoder.xorDecode(""));	 //$NON-NLS-1$
		this.infoMessage = sb.toString();
		// Status is cleared once the report has replaced it.
		status = EMPTY;
										

	}


	public String getInfoMessage() { return infoMessage; }
	public String getStatus() { return status; }


	@Override
	public void updateStatus(String text) {
		this.status = text;
		
	}

}
