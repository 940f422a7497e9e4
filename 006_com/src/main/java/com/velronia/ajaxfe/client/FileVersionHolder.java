/*
 * Carries the versions of one named file, their count and an encrypted flag as a serializable
 * value. The count is stored apart from the array, and code that indexes the files by that count
 * relies on it not exceeding the array's length.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileVersionHolder implements Serializable {
	private VersionedFile[] files = null;
	private String fileName;
	private int totalFiles;
	private boolean encrypted;
	
	public VersionedFile[] getFiles() {
		return files;
	}
	public void setFiles(VersionedFile[] files) {
		this.files = files;
	}
	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}
	public String getFileName() {
		return fileName;
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}
	
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getTotalFiles() {
		return totalFiles;
	}
	
}
