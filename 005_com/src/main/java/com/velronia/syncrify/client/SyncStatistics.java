package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;

public class SyncStatistics {
	
	/** The message of the statistics */
	String message;
	
	/** The title of the statistics container */
	String title;
	
	/** More information on the activity */
	String description;
	
	/** Whether a the current sync activity is complete */
	boolean completed;

	/** The total number of files */
	long totalFiles;

	/** The number of copied files */
	long copiedFiles;

	/** The number of updated files */
	long updatedFiles;

	/** The number of deleted files */
	long deletedFiles;
	
	/** The number of files that were skipped */
	long skippedFiles;

	/** The number of bytes that were skipped */
	long skippedBytes;
	long bytes;
	
	/** The number of files that failed */
	long failedFiles;

	/** The retry counter */
	long retryCount = 0;
	
	/** The prefix of the combined name */
	String prefix;
	
	/** The suffix of the combined name */
	public String suffix;

	/** The amount of time taken, as the report shows it */
	String elapsedTime;

	/** The path of the source folder */
	String sourcePath;

	/** The path of the replica folder */
	String targetPath;

	/** Whether this sync process has been paused */
	boolean paused;

	/** The description of an error, if any */
	String errorMessage;
	
	/** The name of the server */
	String serverName;

	/** The starting and ending times of the process, as the report shows them */
	String startTime;
	String endTime;

	/** The files the server logged as transferred and as uploaded */
	long transactionCount;
	long uploadCount;

	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @param paused the paused to set
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * @param bytes the bytes to set
	 */
	public void setBytes(long bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * @return the bytes
	 */
	public long getBytes() {
		return bytes;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param completed the completed to set
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public SyncStatistics() {
		completed = false;
		failedFiles = 0;
		deletedFiles = 0;
		startTime = "";
		elapsedTime = "";
		updatedFiles = 0;
		copiedFiles = 0;
		skippedFiles = 0;
		skippedBytes = 0;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the completed
	 */
	public boolean isCompleted() {
		return completed;
	}


	/**
	 * Looks up the message for the given key with a placeholder
	 * value and removes that placeholder from the result.
	 * 
	 * @param str	The message key
	 * @return		The message without the placeholder value
	 */
	public String restoreValue(String str) {
		int val = -911;
		str = Messages.getInstance().getMessage(str, Integer.valueOf(val));
		
		return str = CommonUtil.replaceAll(str, new StringBuilder().append(val).toString(), "");
	}

	public String getCombinedName() {
		
		if (prefix == null) {
			prefix = "";
		}

		if (suffix == null) {
			suffix = "";
		}
		
		return new StringBuilder(String.valueOf(prefix)).append(suffix).toString();
	}


}
