/*
 * Unchecked exception carrying a message and, optionally, the throwable that caused it.
 */
package com.velronia.crypto;

public class AppRuntimeException extends RuntimeException {

	public AppRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppRuntimeException(String message) {
		super(message);
	}
}
