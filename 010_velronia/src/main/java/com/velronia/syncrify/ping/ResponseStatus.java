/*
 * String constants for response statuses; ERROR_PREFIX ends with a colon and a space, so text
 * appended to it follows after a space.
 */
package com.velronia.syncrify.ping;

/**
 * Response status strings.
 */
public interface ResponseStatus {
	public static final String INCOMPLETE_REQUEST = "INCOMPLETE_REQUEST";
	public static final String ACCESS_DENIED = "ACCESS_DENIED";
	public static final String IGNORE_PLEASE = "IGNORE_PLEASE";
	public static final String NO_CACHING = "NO_CACHING";
	public static final String NOTHING_TO_SEND = "NOTHING_TO_SEND";
	public static final String SUCCESS = "SUCCESS";
	public static final String ERROR_PREFIX = "ERROR: ";
}
