/*
 * Progress counters for a live snapshot in flight: bytes, file counts by kind and the file now
 * being processed, read back raw or formatted. The counters are protected so subclasses update
 * them directly; only the skipped count has an increment method here.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

/**
 * Encapsulates information about currently running Live Snapshot 
 */
public class CloudSnapshotStatusBean {
	protected long totalBytes = 0;
	protected long startTime;
	private String currentlyProcessingFileName;
	protected int lcid;
	
	protected int newFilesCount = 0;
	protected int modifiedFilesCount = 0;
	protected int deletedFilesCount;
	protected int skippedFilesCount;
	
	public int getSkippedFilesCount() {
		return skippedFilesCount;
	}
	public int getNewFilesCount() {
		return newFilesCount;
	}
	public String getStartTimeStr() {
		return CommonUtil.formatDate(startTime);
	}
	public String getTotalBytesAsString() {
		return CommonUtil.formatBytes(totalBytes);
	}
	/**
	 * Explicit zeroes match Java's defaults; startTime and lcid stay 0 until other code sets them.
	 */
	public CloudSnapshotStatusBean() {
		this.deletedFilesCount = 0;
		this.skippedFilesCount = 0;
	}
	
	public int getModifiedFilesCount() {
		return modifiedFilesCount;
	}
	public String getCurrentlyProcessingFileName() {
		return currentlyProcessingFileName;
	}
	public int getDeletedFilesCount() {
		return deletedFilesCount;
	}

	public void incrementSkippedFileCount() {
		this.skippedFilesCount++;
	}

	public void setCurrentlyProcessingFileName(String currentlyProcessingFileName) {
		this.currentlyProcessingFileName = currentlyProcessingFileName;
	}

	public long getTotalBytes() {
		return totalBytes;
	}
	
	
}
