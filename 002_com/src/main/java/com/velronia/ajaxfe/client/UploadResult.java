package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * 
 * Result object carrying a status, a message, a path and a list of files
 *
 */
public class UploadResult implements Serializable {
	private String path;
	private int status;
	private String message;
	private FileInfo[] files;
	
	public void setPath(String path) {
		this.path = path;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public FileInfo[] getFiles() {
		return files;
	}
	public String getPath() {
		return path;
	}
	public String getMessage() {
		return message;
	}
	public void setFiles(FileInfo[] files) {
		this.files = files;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	
}
