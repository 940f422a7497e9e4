package com.velronia.commons.exception;

/**
 * Exception definition for Invalid inputs<br>
 * <br>
 *  
 * 
 */
public class InvalidInputException extends Exception {

	/**
	 * Exception thrown to denote invalid input
	 * 
	 * @param message the text of the exception
	 * @param thrown previous exception that was caught and now needs to be thrown as Velronia exception 
	 */
	public InvalidInputException(String message, Throwable thrown) {
		// Keeps the caught exception as the cause, so its stack trace stays attached when this one
		// is thrown.
		super(message, thrown);
	}

	/**
	 * Simple exception thrown message.
	 * 
	 * @param message the text of the exception
	 */
	public InvalidInputException(String message) {
		super(message);
	}
}
