/*
 * Lookup error type that passes a message and an optional cause straight to VelroniaException.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.exception.VelroniaException;

public class ErrorException extends VelroniaException {

	public ErrorException(String message) {
		super(message);
	}
	public ErrorException(String message, Throwable t) {
		super(message, t);
	}
	
}
