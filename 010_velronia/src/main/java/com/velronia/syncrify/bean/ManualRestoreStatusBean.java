/*
 * Reports the progress of one user's manual restore of a profile. It holds counters for files,
 * bytes and errors, the last error text, the file being processed and a completion flag. The
 * constructor sets everything except endTime, which keeps its default of 0 until setEndTime is
 * called. The string getters format the stored times and byte count through FileUtil for display.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

/**
 * This class represents the current status of a manual restore request for a user.
 * 
 *
 */
public class ManualRestoreStatusBean {
	private String profileName;
	private long startTime;
	private long totalBytesCopied;
	/**
	 * The file and error counts are int, while the byte total is long.
	 */
	private int  totalFilesProcessed;
	private int  errorCount;
	private String lastError;
	private boolean complete;
	private String userId;
	private long endTime;
	private String currentlyProcessingFile;
	
	public String getCurrentlyProcessingFile() {
		return currentlyProcessingFile;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public boolean isComplete() {
		return complete;
	}
	
	public void setCurrentlyProcessingFile(String currentlyProcessingFile) {
		this.currentlyProcessingFile = currentlyProcessingFile;
	}

	public long getTotalBytesCopied() {
		return totalBytesCopied;
	}
	/**
	 * Gives the human-readable form of the byte total from FileUtil.formatBytes, with no raw
	 * number.
	 */
	public String getTotalBytesAsString () {
		return FileUtil.formatBytes(this.totalBytesCopied);
	}
	public int getTotalFilesProcessed() {
		return totalFilesProcessed;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setTotalFilesProcessed(int totalFilesProcessed) {
		this.totalFilesProcessed = totalFilesProcessed;
	}
	public void setLastError(String lastError) {
		this.lastError = lastError;
	}
	
	/**
	 * This formats whatever endTime holds, including the default 0 while the restore is still
	 * running.
	 */
	public String getEndTimeAsString () {
		return FileUtil.formatDate(this.endTime);
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public int getErrorCount() {
		return errorCount;
	}
	/**
	 * The caller supplies every counter as a snapshot. endTime is not a parameter, so it stays 0
	 * here.
	 */
	public ManualRestoreStatusBean (
			String userId, 
			String profileName, 
			long totalBytesCopied,
			int  totalFilesProcessed,
			long startTime,
			int  errorCount,
			String lastError,
			boolean complete,
			String currentlyProcessingFile) {
		this.profileName = profileName;
		this.startTime = startTime;
		this.totalBytesCopied = totalBytesCopied;
		this.totalFilesProcessed = totalFilesProcessed;
		this.userId = userId;
		this.errorCount = errorCount;
		this.lastError = lastError;
		this.complete = complete;
		this.currentlyProcessingFile = currentlyProcessingFile;
	}
	
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}
	public String getLastError() {
		return lastError;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setComplete(boolean complete) {
		this.complete = complete;
	}
	/**
	 * This is the formatted startTime, under a name for the running state.
	 */
	public String getRunningSince () {
		return FileUtil.formatDate(startTime);
	}
	public void setTotalBytesCopied(long totalBytesCopied) {
		this.totalBytesCopied = totalBytesCopied;
	}
	public long getStartTime() {
		return startTime;
	}
}
