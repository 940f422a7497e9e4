package com.velronia.commons.exception;

/**
 * Indicates that an attempt to call a method not implemented yet was made.
 */
public class NotYetImplementedException extends RuntimeException {

	public NotYetImplementedException(String message) {
		super(message);
	}

	public NotYetImplementedException(String message, Throwable cause) {
		super(message, cause);
	}

}
