/*
 * Checked exception for AFE failures that also tells whether the client must reconnect; the
 * no-argument constructor leaves that flag false.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * Represents exceptions that are inherent to the AFE.
 */
public class AFEException extends Exception implements Serializable {
	boolean reconnectRequired ;
	public AFEException() {}
	public AFEException(String string, boolean reconnectRequired) {
		super(string);
		this.reconnectRequired = reconnectRequired ; 
	}
	public boolean isReconnectRequired() {
		return reconnectRequired;
	}
}
