/*
 * Unchecked exception built from a message and, optionally, the cause it wraps.
 */
package com.velronia.crypto;

public class ProcessingRuntimeException extends RuntimeException {

	public ProcessingRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProcessingRuntimeException(String message) {
		super(message);
	}
}
