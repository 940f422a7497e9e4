/*
 * Tracks one admin session: which kinds of action it performed (rule changes, viewing, downloading
 * or restoring emails, a password change), when it started and when it was last active. Every
 * setter except setPasswordChanged refreshes the last-access time before recording its value. The
 * action flags are only ever set to true and have no way back to false.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;

public class AdminLogRecord {
	private boolean addRules;
	private boolean modifiedRules;
	private boolean viewedEmails;
	private boolean downloadedEmails;
	private boolean restoredEmails;
	
	/**
	 * The First and the Last access time, in millis
	 */
	private long firstAccessTime;
	private long lastAccessTime;
	
	private String sessionId;

	private String ipAddress;
	
	private boolean passwordChanged;
	
	public AdminLogRecord( String sessionId ) {
		this.sessionId = sessionId;
		// firstAccessTime is taken before touch() runs, so both times come from the clock at
		// construction and lastAccessTime is never earlier than firstAccessTime.
		firstAccessTime = System.currentTimeMillis();
		
		touch();
	}
	
	public long getFirstAccessTime() {
		return firstAccessTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Touch the last access time
	 */
	private void touch() {
		lastAccessTime = System.currentTimeMillis();
	}
	
	public void setAddRules() {
		touch();
		addRules = true;
	}
	
	public void setModifiedRules() {
		touch();
		modifiedRules = true;
	}
	
	public void setViewedEmails() {
		touch();
		viewedEmails = true;
	}
	
	public void setDownloadedEmails() {
		touch();
		downloadedEmails = true;
	}

	public void setRestoredEmails() {
		touch();
		restoredEmails = true;
	}
	
	/**
	 * Reassigning the session id counts as activity and moves the last access time forward, just
	 * like the action setters.
	 */
	public void setSessionId(String sessionId) {
		touch();
		this.sessionId = sessionId;
	}
	
	public boolean isAddRules() {
		return addRules;
	}

	public boolean isModifiedRules() {
		return modifiedRules;
	}

	public boolean isViewedEmails() {
		return viewedEmails;
	}

	public boolean isDownloadedEmails() {
		return downloadedEmails;
	}

	public boolean isRestoredEmails() {
		return restoredEmails;
	}
	
	/**
	 * Both string forms pass the raw millisecond value to TGlob.formatDate, which decides the date
	 * format.
	 */
	public String getFirstAccessTimeStr() {
		return TGlob.formatDate( firstAccessTime );
	}
	
	public String getLastAccessTimeStr() {
		return TGlob.formatDate( lastAccessTime );
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	/**
	 * Recording the client address also counts as activity and refreshes the last access time.
	 */
	public void setIpAddress(String ipAddress) {
		touch();
		this.ipAddress = ipAddress;
	}
	
	public boolean isPasswordChanged() {
		return passwordChanged;
	}
	
	public void setPasswordChanged() {
		// NOTE: Changing a password does not affect the last access time
		this.passwordChanged = true;
	}
}
