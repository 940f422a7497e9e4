/*
 * Unchecked exception holding a message and, when given, the throwable behind it.
 */
package com.velronia.crypto;

public class StorageRuntimeException extends RuntimeException {
	
	public StorageRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public StorageRuntimeException(String message) {
		super(message);
	}
}
