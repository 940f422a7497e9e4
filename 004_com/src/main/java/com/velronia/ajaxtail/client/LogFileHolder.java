/*
 * Serializable entry of the file list: the display name is shown in the list box, and the key is
 * the value that watchFile receives.
 */
package com.velronia.ajaxtail.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class LogFileHolder implements Serializable {
	private String fileKey;
	private String fileDisplayName;

	public String getFileKey() {
		return fileKey;
	}
	public void setFileDisplayName(String fileDisplayName) {
		this.fileDisplayName = fileDisplayName;
	}

	public String getFileDisplayName() {
		return fileDisplayName;
	}
	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}
}
