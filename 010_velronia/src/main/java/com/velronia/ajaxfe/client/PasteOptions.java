/*
 * Holds the server's answer for a paste: an overall state code, the options for each file, and the
 * server messages collected so far.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class PasteOptions implements Serializable {
	/**
	 * Overall state codes; a new object starts at STAT_INITIAL_STATE.
	 */
	public static final int STAT_ASK_USER = 2;
	public static final int STAT_INITIAL_STATE = 0;
	public static final int STAT_EVERYTHING_OK = 1;
	public static final int STAT_ERROR = 3;

	private PasteOptionsForOneFile[] files;

	private int fileState = STAT_INITIAL_STATE;
	private String messageFromServer = "";

	public void setFiles(PasteOptionsForOneFile[] files) {
		this.files = files;
	}

	public PasteOptionsForOneFile[] getFiles() {
		return this.files;
	}

	public void setFileState(int status) {
		this.fileState = status;
	}

	public int getFileState() {
		return this.fileState;
	}

	/**
	 * A linear search by exact, case-sensitive name that returns the first match or null. files
	 * must be set first, and no entry may have a null name.
	 */
	public PasteOptionsForOneFile getFile(String fileName) {
		for (int i = 0; i < this.files.length; i++) {
			if (this.files[i].getFileName().equals(fileName)) {
				return this.files[i];
			}
		}
		return null;
	}

	public String getMessageFromServer() {
		return messageFromServer;
	}

	public void appendMessageFromServer(String s) {
		if (messageFromServer == null) {
			messageFromServer = s;
			return;
		}
		// The field starts as an empty string, not null, so the first append x on a new object
		// gives "\r\nx". Only after setMessageFromServer(null) does an append store s alone.
		messageFromServer += "\r\n" + s;
	}

	public void setMessageFromServer(String s) {
		messageFromServer = s;
	}

}
