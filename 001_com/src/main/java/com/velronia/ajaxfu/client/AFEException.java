package com.velronia.ajaxfu.client;

import java.io.Serializable;

/**
 * This class represents the custom exception used with GWT framework
 */
public class AFEException extends Exception implements Serializable {

	boolean reconnectRequired = false;

	public AFEException(String msg, boolean bReconnectRequired) {
		super(msg);
		reconnectRequired = bReconnectRequired;
	}

	public AFEException() {

	}

	public boolean isReconnectRequired() {
		return reconnectRequired;
	}

}
