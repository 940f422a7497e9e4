/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.velronia.crypto;

public class AppCheckedException extends Exception {

	public AppCheckedException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppCheckedException(String message) {
		super(message);
	}
}
