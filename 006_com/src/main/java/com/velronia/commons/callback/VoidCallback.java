package com.velronia.commons.callback;

/**
 * Simple call back handler that takes no arguments and returns void
 */
public interface VoidCallback {
	public void run();
}
