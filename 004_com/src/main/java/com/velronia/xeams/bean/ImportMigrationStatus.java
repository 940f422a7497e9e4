/*
 * Tracks the progress of an import that walks the folders of a server: folder count and current
 * folder, messages processed against the total, a completion flag and the last error. The import
 * side updates it through setters and incrementProcessedSoFar while a view reads it.
 * getPercentString gives a figure only after setTotalMessage has supplied a nonzero total.
 */
package com.velronia.xeams.bean;

import unnamed.StringDecoder;

public class ImportMigrationStatus {

	private String uid;
	private boolean completed;
	private int totalFolders;
	private int processedSoFar;
	private String lastError;
	private int currentFolderIndex;
	private String currentFolderName;
	private int totalMessages;
	private String serverHost;
	private String serverType;

	public void setCompleted(boolean b) {
		completed = b;
	}

	public String getLastError() {
		return lastError;
	}

	public void setCurrentFolderName(String string) {
		currentFolderName = string;
	}

	public void setProcessedSoFar(int count) {
		processedSoFar = count;
	}

	public int getProcessedSoFar() {
		return processedSoFar;
	}

	public void setUid(String string) {
		uid = string;
	}

	public String getUid() {
		return uid;
	}

	public void setTotalFolders(int folders) {
		totalFolders = folders;
	}

	public void setCurrentFolderIndex(int i) {
		currentFolderIndex = i;
	}

	/**
	 * Plain unsynchronized increment of the processed count.
	 */
	public void incrementProcessedSoFar() {
		processedSoFar++;
	}

	public int getTotalFolders() {
		return totalFolders;
	}

	public String getPercentString() {
		// A zero total returns fixed text instead of dividing by zero.
		if (totalMessages == 0) {
			return StringDecoder.decode("");
		}
		// Integer math truncates: 37 of 150 gives 3700 / 150 = 24.
		int percent = processedSoFar * 100 / totalMessages;
		return percent + StringDecoder.decode("");
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getTotalMessages() {
		return totalMessages;
	}

	public void setLastError(String error) {
		lastError = error;
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String string) {
		serverType = string;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Sets totalMessages; its name is singular while the getter's is plural.
	 */
	public void setTotalMessage(int total) {
		totalMessages = total;
	}

	public String getCurrentFolderName() {
		return currentFolderName;
	}

	public void setServerHost(String string) {
		serverHost = string;
	}

	public int getCurrentFolderIndex() {
		return currentFolderIndex;
	}
}
