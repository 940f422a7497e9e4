/*
 * Mutable holder for an enabled flag that starts false and a retry count that starts at 0.
 */
package com.velronia.syncrify.client;

public class ClientState {
	private boolean enabled;
	private int retryCount = 0;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getRetryCount() {
		return retryCount;
	}

}
