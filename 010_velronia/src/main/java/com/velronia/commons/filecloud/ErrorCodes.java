/*
 * Integer error codes carried by FileCloudException. They are fixed values in the 10000 range and
 * are not declared in numeric order, so a new code must not reuse an existing number.
 */
package com.velronia.commons.filecloud;

public interface ErrorCodes {

	static final int CONNECTION_REFUSED        = 10000 ;

	static final int AUTHORIZATION_FAILED      = 10002 ;
	static final int GENERIC_IO_ERROR          = 10003 ;
	
	static final int PROVIDER_SPECIFIC_ERROR   = 10006 ;
	static final int INVALID_CONNECTION_PARAMETERS = 10005 ;

	static final int INVALID_PROVIDER          = 10004 ;
	static final int INVALID_SHARE_NAME        = 10007;
	static final int INVALID_PARAMATERS        = 10008;
	
	

}
