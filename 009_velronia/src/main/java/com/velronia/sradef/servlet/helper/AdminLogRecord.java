/*
 * Tracks one session's admin activity: when it was first and last seen, its IP address, and flags
 * for actions such as adding or modifying rules and viewing, restoring or downloading emails.
 * Flags only ever go from false to true. Every setter except setPasswordChanged also stamps
 * lastAccessTime with the current time, so that field marks the latest recorded change.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.TGlob;

public class AdminLogRecord {

	private long lastAccessTime;
	private long firstAccessTime;
	private String ipAddress;
	private String sessionId;
	private boolean addRules;
	private boolean modifiedRules;
	private boolean restoredEmails;
	private boolean viewedEmails;
	private boolean downloadedEmails;
	private boolean passwordChanged;


	public AdminLogRecord(String sessionId) {
		this.sessionId = sessionId;
		// Both timestamps start at construction time, so a new record shows its first and last
		// access within a millisecond of each other.
		this.firstAccessTime = System.currentTimeMillis();
		this.lastAccessTime = System.currentTimeMillis();
	}

	public boolean isAddRules() {
		return addRules;
	}

	public boolean isDownloadedEmails() {
		return downloadedEmails;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public long getFirstAccessTime() {
		return firstAccessTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * The Str getters pass the epoch-millisecond values to TGlob.formatDate for display.
	 */
	public String getFirstAccessTimeStr() {
		return TGlob.formatDate(firstAccessTime);
	}

	public String getLastAccessTimeStr() {
		return TGlob.formatDate(lastAccessTime);
	}

	public boolean isModifiedRules() {
		return modifiedRules;
	}

	public boolean isRestoredEmails() {
		return restoredEmails;
	}

	public boolean isViewedEmails() {
		return viewedEmails;
	}

	public void setAddRules() {
		this.lastAccessTime = System.currentTimeMillis();
		this.addRules = true;
	}

	public void setDownloadedEmails() {
		this.lastAccessTime = System.currentTimeMillis();
		this.downloadedEmails = true;
	}

	public void setIpAddress(String ipAddress) {
		this.lastAccessTime = System.currentTimeMillis();
		this.ipAddress = ipAddress;
	}

	public void setModifiedRules() {
		this.lastAccessTime = System.currentTimeMillis();
		this.modifiedRules = true;
	}

	public void setRestoredEmails() {
		this.lastAccessTime = System.currentTimeMillis();
		this.restoredEmails = true;
	}

	/**
	 * Changing the id here does not change the key under which AdminLogManager stores this record.
	 */
	public void setSessionId(String sessionId) {
		this.lastAccessTime = System.currentTimeMillis();
		this.sessionId = sessionId;
	}

	public void setViewedEmails() {
		this.lastAccessTime = System.currentTimeMillis();
		this.viewedEmails = true;
	}

	public boolean isPasswordChanged() {
		return passwordChanged;
	}

	public void setPasswordChanged() {
		this.passwordChanged = true;
	}

	public String getSessionId() {
		return sessionId;
	}
}
