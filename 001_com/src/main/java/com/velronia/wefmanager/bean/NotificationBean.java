/*
 * Plain holder for one email address with flags for upload and download notification; it has only
 * getters and setters.
 */
package com.velronia.wefmanager.bean;

public class NotificationBean {
	
	private String email;
	private boolean upload, download;
	
	public void setDownload(boolean download) {
		this.download = download;
	}
	public boolean isDownload() {
		return download;
	}
	public String getEmail() {
		return email;
	}
	public boolean isUpload() {
		return upload;
	}
	public void setUpload(boolean upload) {
		this.upload = upload;
	}
	public void setEmail(String email) {
		this.email = email;
	}	
	
	

}
