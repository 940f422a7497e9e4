package com.velronia.wefmanager.client;

/** What the server allows this session (read from its login answer), written from FileManagerPanel's calls. */
public class SessionSettings {

	private String downloadPath = "";
	private String uploadPath = "";
	private boolean downloadAllowed;
	private boolean uploadAllowed;
	private boolean shareAllowed;
	private String startupMessage = "";
	private final String noteForCopy = "";
	private final String noteForEdit = "";

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public void setDownloadAllowed(boolean downloadAllowed) {
		this.downloadAllowed = downloadAllowed;
	}

	public void setUploadAllowed(boolean uploadAllowed) {
		this.uploadAllowed = uploadAllowed;
	}

	public void setShareAllowed(boolean shareAllowed) {
		this.shareAllowed = shareAllowed;
	}

	public boolean isShareAllowed() {
		return shareAllowed;
	}

	public void setStartupMessage(String startupMessage) {
		this.startupMessage = startupMessage;
	}

	public String getStartupMessage() {
		return startupMessage;
	}

	public boolean canDownload() {
		return downloadAllowed;
	}

	/** New folders are made where uploads are allowed. */
	public boolean canCreateFolder() {
		return uploadAllowed;
	}

	public String getNoteForCopy() {
		return noteForCopy;
	}

	public String getNoteForEdit() {
		return noteForEdit;
	}
}
