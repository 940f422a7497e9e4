/*
 * Exception for the file cloud layer carrying a message, an ErrorCodes value and optionally a
 * cause.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.exception.VelroniaException;

public class FileCloudException extends VelroniaException {
	
	public FileCloudException(String message, int code) {
		super(message, code);
		
	}
	
	public FileCloudException(String message, int code, Throwable t) {
		super(message, code,t);
		
	}
}
