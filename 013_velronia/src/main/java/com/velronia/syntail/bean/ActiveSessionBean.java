/*
 * Mutable holder for one session's details: seven string fields and one boolean flag, each with a
 * plain getter and setter that does no checking, so any string stays null until it is set.
 */
package com.velronia.syntail.bean;

public class ActiveSessionBean {
	
	/**
	 * Times are kept as the text handed to the setter; nothing here parses or formats them, so any
	 * ordering or arithmetic on them has to happen in the caller.
	 */
	private String activeSince;
	private String fileName;
	private String status;
	private String userEmail;
	private String clientIP;
	private String sessionSince;
	/**
	 * Defaults to false until setExpired is called, and it is read through isExpired rather than a
	 * get accessor.
	 */
	private boolean expired;
	private String sessionId;
	
	public String getActiveSince() {
		return this.activeSince;
	}
	public String getClientIP() {
		return this.clientIP;
	}
	public String getFileName() {
		return this.fileName;
	}
	public String getSessionSince() {
		return this.sessionSince;
	}
	public String getStatus() {
		return this.status;
	}
	public String getUserEmail() {
		return this.userEmail;
	}
	public boolean isExpired() {
		return this.expired;
	}
	public void setActiveSince(String activeSince) {
		this.activeSince = activeSince;
	}
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
	public void setExpired(boolean expired) {
		this.expired = expired;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setSessionSince(String sessionSince) {
		this.sessionSince = sessionSince;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getSessionId() {
		return this.sessionId;
	}
	
}
