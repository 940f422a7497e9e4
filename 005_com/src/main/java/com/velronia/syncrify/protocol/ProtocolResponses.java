package com.velronia.syncrify.protocol;

public interface ProtocolResponses {
	public static final String IGNORE_PLEASE = "IGNORE_PLEASE";
	
	/**
	 * When the user doesn't have sufficient permissions
	 */
	public static final String ACCESS_DENIED = "ACCESS_DENIED";
	
	public static final String NO_CACHING = "NO_CACHING";
	
	/**
	 * Prefix of an error response
 	 */
	public static final String ERROR_PREFIX = "ERROR: ";
	
	/**
	 * Returned when an incoming request is incomplete
	 */
	public static final String INCOMPLETE_REQUEST = "INCOMPLETE_REQUEST";
	
	
	public static final String SUCCESS = "SUCCESS";
	
	/**
	 * Returned when there is nothing to send
	 */
	public static final String NOTHING_TO_SEND = "NOTHING_TO_SEND";	
}
