/*
 * One shared collector for the figures of the current operation. start resets every counter and
 * sets running. incrementFilesCompleted, incrementSkipped and addBytes count only while running,
 * so calls before start or after stop are dropped. stop records the end time. toString prints live
 * figures while running and a finished summary otherwise.
 */
package com.velronia.syncrify.backup;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

/**
 * This class collects summary data while an operation is running.
 * 
 *
 */
public class OperationStats {
	

	
	public long startTime;
	private long stopTime;
	private long filesCompleted;
	private long bytesTransferred;
	private long skippedCount;
	/**
	 * Gate checked by every increment; package-private.
	 */
	boolean running=false;
	private String operationName;
	/**
	 * Package-private and not assigned in this class; the running report prints whatever package
	 * code stored.
	 */
	String note;
	
	private static OperationStats instance = null;
	
	public static OperationStats getInstance() {
		if (instance == null) {
			instance = new OperationStats();
		}
		return instance;
	}
	
	private OperationStats() {
		
	}
	
	/**
	 * Clearing stopTime to 0 makes toString leave out the stop line until stop is called again;
	 * the previous run's figures are lost here.
	 */
	public void start(String opName) {
		startTime = System.currentTimeMillis();
		operationName = opName;
		stopTime = 0;
		filesCompleted=0;
		bytesTransferred=0;
		skippedCount = 0;
		running = true;
	}
	
	public void stop() {
		stopTime = System.currentTimeMillis();
		running = false;
	}
	
	/**
	 * synchronized so increments from concurrent workers are not lost.
	 */
	public synchronized void incrementFilesCompleted() {
		if (running ) {
			filesCompleted++;	
		}
		
	}
	
	public synchronized void incrementSkipped() {
		if (running ) {
			skippedCount++;	
		}
		
	}
	
	public synchronized void addBytes(long bytes) {
		if (running) {
			// While running, addBytes(500) twice gives 1000; after stop, further calls leave it at
			// 1000.
			bytesTransferred = bytesTransferred + bytes;	
		}
		
	}
	
	public long getBytesTransferred() {
		return bytesTransferred;
	}



	public long getFilesCompleted() {
		return filesCompleted;
	}



	public long getStartTime() {
		return startTime;
	}
	
	public String getName() {
		return operationName;
	}

	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (running) {
			sb.append(StringDecoder.decode("")).append(operationName).append(CommonUtil.LINE_SEPARATOR);
			sb.append(StringDecoder.decode("")).append(CommonUtil.formatDateTime(startTime)).append(CommonUtil.LINE_SEPARATOR);
			sb.append(StringDecoder.decode("")).append(CommonUtil.formatNumber(filesCompleted)).append(CommonUtil.LINE_SEPARATOR);
			sb.append(StringDecoder.decode("")).append(CommonUtil.formatNumber(bytesTransferred)).append(StringDecoder.decode("")).append(CommonUtil.formatSize(bytesTransferred)).append(StringDecoder.decode("")).append(CommonUtil.LINE_SEPARATOR);
			sb.append(StringDecoder.decode("")).append(note).append(CommonUtil.LINE_SEPARATOR);
		} else {
			sb.append(StringDecoder.decode(""));
			// stopTime 0 means no stop since the last start, or no run at all, so only the header
			// is written. Start 1000 and stop 61000 pass 60000 ms to formatDuration.
			if (stopTime > 0) {
				sb.append(StringDecoder.decode("")).append(CommonUtil.formatDateTime(stopTime)).append(StringDecoder.decode("")).append(CommonUtil.formatDuration(stopTime-startTime));
			}
		}
		return sb.toString();
	}



	public long getSkippedCount() {
		return skippedCount;
	}
	
	
	
	
	
}
