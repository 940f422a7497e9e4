/*
 * Per-session record of creation time, last-access time and status flags. Every mark method and
 * both setters refresh the last-access time, while markExpired and the getters leave it untouched.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.FileUtil;

public class SessionInfo {

	/**
	 * Status flags start false and are only ever set to true; no method in the class clears them.
	 */
	private boolean accessed;
	private boolean loggedOut;
	private boolean timedOut;
	private boolean aborted;
	private boolean finished;
	private boolean expired;
	private long createdAt;
	private long lastAccessed;
	private String sessionKey;
	private String note;

	/**
	 * Shared by the constructor and the mutators so lastAccessed tracks the latest change, in
	 * wall-clock milliseconds.
	 */
	private void touch() {
		lastAccessed = System.currentTimeMillis();
	}

	public void setNote(String note) {
		touch();
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public String getLastAccessedDate() {
		return FileUtil.formatDate(lastAccessed);
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Unlike the other mark methods, this does not refresh lastAccessed.
	 */
	public void markExpired() {
		this.expired = true;
	}

	public void markAccessed() {
		touch();
		accessed = true;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public SessionInfo(String sessionKey) {
		this.sessionKey = sessionKey;
		// createdAt and lastAccessed come from separate clock reads, so lastAccessed may already
		// be slightly later.
		createdAt = System.currentTimeMillis();
		touch();
	}

	public String getCreatedDate() {
		return FileUtil.formatDate(createdAt);
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public void markLoggedOut() {
		touch();
		loggedOut = true;
	}

	public void markAborted() {
		touch();
		this.aborted = true;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void markTimedOut() {
		touch();
		timedOut = true;
	}

	public void setSessionKey(String sessionKey) {
		touch();
		this.sessionKey = sessionKey;
	}

	public boolean isAccessed() {
		return accessed;
	}

	public boolean isLoggedOut() {
		return loggedOut;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public boolean isExpired() {
		return expired;
	}

	public boolean isAborted() {
		return aborted;
	}

	public void markFinished() {
		touch();
		this.finished = true;
	}
}
