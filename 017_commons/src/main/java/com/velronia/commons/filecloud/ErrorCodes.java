/*
 * Integer codes attached to FileCloudException that tell callers apart I/O failures, bad paths or
 * parameters, unknown providers and connection or authorization problems.
 */
package com.velronia.commons.filecloud;

/**
 * Error codes for exceptions
 */
public interface ErrorCodes {
	public static final int CONNECTION_REFUSED = 10000;
	public static final int AUTHORIZATION_FAILED = 10002;
	public static final int GENERIC_IO_ERROR = 10003;
	public static final int INVALID_PROVIDER = 10004;
	public static final int INVALID_CONNECTION_PARAMETERS = 10005;
	public static final int PROVIDER_SPECIFIC_ERROR = 10006;
	public static final int INVALID_SHARE_NAME = 10007;
	public static final int INVALID_PARAMATERS = 10008;
	
}
