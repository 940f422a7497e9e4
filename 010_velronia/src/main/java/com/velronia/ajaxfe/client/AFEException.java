/*
 * Checked exception that carries a message and a flag telling the caller whether it must
 * reconnect; the no-argument constructor leaves the flag false.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class AFEException extends Exception implements Serializable {

	boolean reconnectRequired;
	
	public boolean isReconnectRequired() {
		return reconnectRequired;
	}

	public AFEException(){
	}
	
	public AFEException(String msg, boolean reconnectRequired){
		super(msg);
		this.reconnectRequired = reconnectRequired;
	}
}
