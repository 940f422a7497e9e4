/*
 * Holds the lifecycle flags and timestamps of one session id. Every mutator except markExpired
 * calls touch, so lastActivity is the time of the latest change. No method clears a flag once set.
 * Both times are epoch milliseconds and are formatted through FileUtils.formatTime.
 */
package com.velronia.sradef.auth;

import com.velronia.util.FileUtils;

public class RequestState {

	private String sessionId;
	private long createdTime;
	private boolean locked;
	private boolean modified;
	private boolean committed;
	private boolean done;
	private boolean closed;
	private boolean expired;
	private long lastActivity;
	private String message;

	
	public void commit(){
		touch();
		committed = true;
	}
	
	public String getCreatedTimeString(){
		return FileUtils.formatTime(createdTime);
	}
	
	public void setMessage(String message) {
		touch();
		this.message = message;
	}

	public boolean isClosed() {
		return closed;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public void markExpired(){
		// Unlike the other mutators, expiring does not call touch, so lastActivity is unchanged.
		this.expired = true;
	}
	
	public boolean isCommitted() {
		return committed;
	}

	public void markModified() {
		touch();
		this.modified = true;
	}

	public void markLocked() {
		touch();
		this.locked = true;
	}

	public boolean isExpired(){
		return expired;
	}
	
	public void markDone() {
		touch();
		this.done = true;
	}

	public void setSessionId(String sessionId) {
		touch();
		this.sessionId = sessionId;
	}

	public String getMessage() {
		return message;
	}

	public RequestState(String sessionId) {
		// createdTime and lastActivity come from separate clock reads and may differ by a
		// millisecond.
		this.sessionId = sessionId;
		this.createdTime = System.currentTimeMillis();
		touch();
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public boolean isDone() {
		return done;
	}

	public String getLastActivityString(){
		return FileUtils.formatTime(this.lastActivity);
	}

	public boolean isLocked() {
		return locked;
	}

	public String getSessionId() {
		return sessionId;
	}

	private void touch(){
		lastActivity = System.currentTimeMillis();
	}
	
	public void markClosed(){
		touch();
		closed = true;
	}

	public boolean isModified() {
		return modified;
	}
}
