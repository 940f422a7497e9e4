package com.velronia.common.upload;

/**
 * A multipart upload could not be collected: the request could not be read, or it broke the collector's limits.
 * Written from its callers.
 */
public class CacheException extends Exception {

	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}

	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
