/*
 * Serializable result of one watchFile poll, holding HTML to show, the file size and date as text,
 * and flags that steer the client. When stopWatching is set, abortType (one of the three
 * constants) picks the outcome: 2 reloads the page, 1 clears the selection, and other values just
 * stop. valid must be true for another poll to be scheduled.
 */
package com.velronia.ajaxtail.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TailDataHolder implements Serializable {
	private String htmlData;
	private boolean stopWatching;
	private int abortType = ABORT_TYPE_NONE;
	private String fileSize;
	private String lastModifiedDate;
	private boolean valid;
	
	public final static int ABORT_TYPE_NONE = 0;
	public final static int ABORT_TYPE_RULE = 1;
	public final static int ABORT_TYPE_KICKED_OUT = 2;
	
	public String getHtmlData() {
		return htmlData;
	}
	public boolean isStopWatching() {
		return stopWatching;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public int getAbortType() {
		return abortType;
	}
	/**
	 * Sets both fields together so that a stop always carries its abort type.
	 */
	public void setStopWatching(boolean stopWatching, int abortType) {
		this.stopWatching = stopWatching;
		this.abortType = abortType;
	}
	public void setHtmlData(String htmlData) {
		this.htmlData = htmlData;
	}
	public boolean isValid() {
		return valid;
	}
}
