/*
 * Unchecked exception carrying a message and an optional cause, with no extra state.
 */
package com.velronia.commons.exception;

public class ContractViolationException extends RuntimeException {

	public ContractViolationException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ContractViolationException(String message) {
		super(message);
	}
}
