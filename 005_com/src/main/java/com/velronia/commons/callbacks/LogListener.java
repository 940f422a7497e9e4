/*
 * Receives log messages together with an int severity and an int code.
 */
package com.velronia.commons.callbacks;

public interface LogListener {
	public void log(int severity, String message, int code);
}
