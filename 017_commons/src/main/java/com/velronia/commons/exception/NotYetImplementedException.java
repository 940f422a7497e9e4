package com.velronia.commons.exception;

/**
 * A simple runtime exception which should be thrown when referencing a part of the code which is not yet implemented. 
 */
public class NotYetImplementedException extends RuntimeException {

	public NotYetImplementedException(String message){
		super( message );
	}
	
	/**
	 * Variant that carries the cause that led to reaching unimplemented code.
	 */
	public NotYetImplementedException(String message, Throwable t){
		super( message, t );
	}

}
