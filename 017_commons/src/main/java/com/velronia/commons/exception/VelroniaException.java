/*
 * Checked exception that carries a message, an optional cause and an optional integer error code.
 * Constructors that take no code leave it at 0, which none of the code constants uses because each
 * is offset from the base.
 */
package com.velronia.commons.exception;

/**
 * A generic Velronia exception
 */
public class VelroniaException extends Exception {
	
	/**
	 * Codes are this base plus a small offset, so SSL_CERT_ERROR is 1000001 and
	 * FILE_SIZE_EXCEEDS_MAXIMUM_LIMIT is 1000005.
	 */
	public static final int BASE_ERROR_CODE = 1000000;

	public static final int SSL_CERT_ERROR = BASE_ERROR_CODE + 1;
	public static final int FILE_NOT_FOUND = BASE_ERROR_CODE + 2;
	public static final int GENERIC_IO = BASE_ERROR_CODE + 3;
	public static final int FILE_TRANSFER_COMPLETED_PREMATURELY = BASE_ERROR_CODE + 4;
	public static final int FILE_SIZE_EXCEEDS_MAXIMUM_LIMIT = BASE_ERROR_CODE + 5;
	
	/**
	 * Stays 0 when the exception is built with a constructor that takes no code, so callers
	 * reading it must treat 0 as no code.
	 */
	private int errorCode;
	
	/** Constructor */
	public VelroniaException( String message ){
		super( message );
	}

	/** Constructor */
	public VelroniaException( String message, int theErrorCode ){
		super( message );
		this.errorCode = theErrorCode;
	}

	/** Constructor */
	public VelroniaException( String message, int theErrorCode, Throwable e){
		super( message, e );
		this.errorCode = theErrorCode;
	}

	/** Constructor */
	public VelroniaException( String message, Throwable e ){
		super( message, e );
	}
	
	/** Get error code */
	public int getErrorCode(){
		return this.errorCode;
	}

}
