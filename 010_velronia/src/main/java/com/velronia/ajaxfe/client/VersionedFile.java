/*
 * Serializable record of one file version: its number plus a last-modified time and a size, both
 * held as strings.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class VersionedFile implements Serializable {
	
	private String lastModified;
	private String size;
	private int versionNumber;
	/**
	 * Starts at version 0, with the date and size null until their setters run.
	 */
	public VersionedFile() {
		versionNumber = 0;
	};
	public VersionedFile(int versionNumber, String lastModified, String size) {
		this.lastModified = lastModified;
		this.size = size;
		this.versionNumber = versionNumber;
	}
	public String getLastModified() {
		return lastModified;
	}
	public String getSize() {
		return size;
	}
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	public int getVersionNumber() {
		return versionNumber;
	}
	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}
	public void setSize(String size) {
		this.size = size;
	}

}
