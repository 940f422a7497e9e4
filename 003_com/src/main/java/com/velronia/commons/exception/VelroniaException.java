package com.velronia.commons.exception;

/**
 * Checked exception, so each thrower must declare it or wrap it where it is called.
 */
public class VelroniaException extends Exception {
	private int errorCode;
	
	/**
	 * Typical constructor
	 */
	public VelroniaException(String message) {
		super(message);
	}

	/**
	 * Constructor with error code 
	 */
	public VelroniaException(String message, int code) {
		super(message);
		errorCode = 1;
	}

	/**
	 * Constructor with caused by exception
	 */
	public VelroniaException(String message, Throwable causedBy) {
		super(message, causedBy);
	}
}
