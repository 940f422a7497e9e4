/*
 * CloudSnapshotStatusBean holds the running counters and current file of a cloud backup in
 * progress, with getters that format the start time and byte total for display. The only mutators
 * here are incrementSkippedFileCount and setCurrentlyProcessingFileName. The other counters are
 * protected, so only subclasses or code in this package can change them.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

/**
 * Status of a cloud backup in progress
 */
public class CloudSnapshotStatusBean {
	
	/**
	 * Protected so subclasses and same-package code can update the counts directly; no setters
	 * exist for them here.
	 */
	protected int modifiedFilesCount;
	protected int deletedFilesCount;
	protected int skippedFilesCount;
	protected int newFilesCount;
	protected long totalBytes;
	protected long startTime;
	private String currentlyProcessingFileName;
	protected int lcid;
	
	
	
	/**
	 * @param currentlyProcessingFileName the currentlyProcessingFileName to set
	 */
	public void setCurrentlyProcessingFileName(String currentlyProcessingFileName) {
		this.currentlyProcessingFileName = currentlyProcessingFileName;
	}

	/**
	 * startTime is never set in this class, so unless other code assigns it, this formats 0.
	 */
	public String getStartTimeStr() {
		return FileUtil.formatDate(startTime);
	}
	
	
	public String getCurrentlyProcessingFileName() {
		return currentlyProcessingFileName;
	}
	
	
	public int getNewFilesCount() {
		return newFilesCount;
	}
	
	
	public long getTotalBytes() {
		return totalBytes;
	}
	
	/**
	 * Adds one per call; there is no reset, so a new bean is needed for a new run.
	 */
	public void incrementSkippedFileCount() {
		skippedFilesCount++;
	}
	
	/**
	 * Starts every counter at zero; startTime and lcid are left at their default 0.
	 */
	public CloudSnapshotStatusBean() {
		deletedFilesCount = 0;
		skippedFilesCount = 0;
		modifiedFilesCount = 0;
		newFilesCount = 0;
		totalBytes = 0L;
	}
	
	public int getModifiedFilesCount() {
		return modifiedFilesCount;
	}
	
	public String getTotalBytesAsString() {
		return FileUtil.formatBytes(totalBytes);
	}
	
	public int getSkippedFilesCount() {
		return skippedFilesCount;
	}
	
	public int getDeletedFilesCount() {
		return deletedFilesCount;
	}
}
