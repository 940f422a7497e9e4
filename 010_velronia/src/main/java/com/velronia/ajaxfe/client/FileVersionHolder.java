/*
 * Holds one file's name, its VersionedFile entries, a separately set count of them and an
 * encrypted flag. totalFiles is not derived from the array, so loops bounded by it need the array
 * to be at least that long.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileVersionHolder implements Serializable {
	private String fileName;
	private VersionedFile[] files;
	private int totalFiles;
	private boolean encrypted;
	

	public FileVersionHolder() {
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFiles(VersionedFile[] files) {
		this.files = files;
	}
	
	public VersionedFile[] getFiles() {
		return files;
	}

	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public String getFileName() {
		return fileName;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

}
