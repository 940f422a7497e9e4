package com.velronia.commons.exception;

/**
 * A generic Runtime exception for the programmer. This indicates that caller method has violated the contract as 
 * defined by the called method. 
 */
public class ContractViolationException extends RuntimeException {

	/** The constructor */
	public ContractViolationException(String message){
		super( message );
	}
	
	/**
	 * Keeps the underlying cause attached so its stack trace is reported with the violation.
	 */
	public ContractViolationException(String message, Throwable t){
		super( message, t );
	}

}
