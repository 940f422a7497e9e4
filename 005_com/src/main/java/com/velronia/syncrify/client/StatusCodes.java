package com.velronia.syncrify.client;

/**
 * Status codes for management operations.
 */
public interface StatusCodes {
	public static final int FAILED=-2, CANCELLED = -1, SUCCESS = +1, NOT_STARTED = 0;
}
