package com.velronia.wefmanager.bean;

public class NotificationBean {

	private String email;         // Email address of a recipient who should be notified
	private boolean upload;       // true if an email should be sent on upload
	private boolean download;     // true if an email should be sent on download
	
	public boolean isDownload() {
		return download;
	}
	public boolean isUpload() {
		return upload;
	}
	public String getEmail() {
		return email;
	}
	public void setUpload(boolean upload) { 
		this.upload = upload; 
	}
	public void setEmail(String email) { 
		this.email = email; 
	}
	public void setDownload(boolean download) { 
		this.download = download; 
	}
}
