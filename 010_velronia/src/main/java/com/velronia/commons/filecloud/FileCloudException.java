package com.velronia.commons.filecloud;

import com.velronia.commons.exception.VelroniaException;

/**
 * To get a list of all errorCodes, see ErrorCodes.java
 */
public class FileCloudException extends VelroniaException {

	public FileCloudException(String errorText, int errorCode) {
		super(errorText, errorCode);
	}

	public FileCloudException(String errorText, int errorCode, Throwable cause) {
		super(errorText, errorCode, cause);
	}
}
