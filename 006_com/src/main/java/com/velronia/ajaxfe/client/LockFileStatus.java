/*
 * Carries the outcome of a lock request as a serializable value made of a success flag, a locked
 * flag and a message.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class LockFileStatus implements Serializable {
	private boolean locked;
	private boolean success;
	private String message;
	public boolean isLocked() {
		return locked;
	}
	public String getMessage() {
		return message;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
}
