/*
 * Unchecked exception carrying a message and an optional cause, with no extra state.
 */
package com.velronia.commons.exception;

public class VelroniaRuntimeException extends RuntimeException {

	public VelroniaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public VelroniaRuntimeException(String message) {
		super(message);
	}
}
