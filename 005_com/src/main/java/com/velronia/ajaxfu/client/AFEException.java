package com.velronia.ajaxfu.client;

import java.io.Serializable;

/**
 * Custom Exception which gets thrown to the client side.
 * 
 */
@SuppressWarnings("serial")
public class AFEException extends Exception implements Serializable{ 
	
	/**
	 * True if client side needs to reconnect.
	 */
	boolean reconnectRequired;

	public boolean isReconnectRequired() {
		return reconnectRequired;
	}

	public AFEException() {}
	
	public AFEException(String message, boolean reconnectRequired){
		super(message);
		this.reconnectRequired = reconnectRequired;
	}
}
