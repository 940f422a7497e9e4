/*
 * Carries the outcome of a lock request: whether it succeeded, whether the file is locked, and a
 * message.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class LockFileStatus implements Serializable {
	private boolean success, locked;
	private String message;
	
	public LockFileStatus() {
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setMessage(String msg) {
		this.message = msg;
	}

	public void setSuccess(boolean status) {
		this.success = status;
	}

	public boolean isLocked() {
		return locked;
	}

}
