/*
 * Holds a snapshot of a manual restore run for one user and profile. It records the bytes copied,
 * the files processed, the error count, the last error, the file being processed and whether the
 * run is complete. Its helper methods turn the byte total and the start and end times into display
 * strings for HTML pages.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

public class ManualRestoreStatusBean {

	private long startTime;
	/**
	 * The constructor does not set the end time, so it stays 0 until setEndTime is called.
	 */
	private long endTime;
	private long totalBytesCopied;
	private int totalFilesProcessed;
	private int errorCount;
	private String profileName;
	private String lastError;
	private String userId;
	private boolean complete;
	private String currentlyProcessingFile;

	/**
	 * The parameter order differs from the field order: filesProcessed fills totalFilesProcessed
	 * and totalErrors fills errorCount, so check the position of each argument when calling.
	 */
	public ManualRestoreStatusBean(String userId, String profileName, long totalBytesCopied, int filesProcessed, long startTime, int totalErrors, String lastError, boolean complete, String currentlyProcessingFile) {
		this.profileName = profileName;
		this.startTime = startTime;
		this.totalBytesCopied = totalBytesCopied;
		this.totalFilesProcessed = filesProcessed;
		this.userId = userId;
		this.errorCount = totalErrors;
		this.lastError = lastError;
		this.complete = complete;
		this.currentlyProcessingFile = currentlyProcessingFile;
	}

	/*
	 * Getters and setter
	 */
	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTotalBytesCopied() {
		return totalBytesCopied;
	}

	public void setTotalBytesCopied(long totalBytesCopied) {
		this.totalBytesCopied = totalBytesCopied;
	}

	public int getTotalFilesProcessed() {
		return totalFilesProcessed;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public void setTotalFilesProcessed(int totalFilesProcessed) {
		this.totalFilesProcessed = totalFilesProcessed;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public String getCurrentlyProcessingFile() {
		return currentlyProcessingFile;
	}

	public void setCurrentlyProcessingFile(String currentlyProcessingFile) {
		this.currentlyProcessingFile = currentlyProcessingFile;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Helper method to ease the creation of data inside HTML pages.
	 * @return
	 */
	public String getTotalBytesAsString() {
		// Formats the byte total through CommonUtil.formatBytesValue for direct use in a page.
		return CommonUtil.formatBytesValue(totalBytesCopied);
	}

	/**
	 * Formats the start time as a date, to show when the restore began.
	 */
	public String getRunningSince() {
		return CommonUtil.formatDate(startTime);
	}

	/**
	 * When setEndTime has never been called this formats the value 0 rather than returning an
	 * empty string.
	 */
	public String getEndTimeAsString() {
		return CommonUtil.formatDate(endTime);
	}
}
