/*
 * Checked exception passed from server to client, carrying a message and a flag that says whether
 * a reconnect is required.
 */
package com.velronia.ajaxfu.client;

import java.io.Serializable;

/**
 * Exception class used to communicate between client and server
 */
public class AFEException extends Exception implements Serializable {
    /**
     * Stays false when the no-argument constructor is used; only the two-argument constructor sets
     * it.
     */
    boolean reconnectRequired;
	
    public AFEException() {
    }

    public boolean isReconnectRequired() {
        return reconnectRequired;
    }

    public AFEException(String a_message, boolean a_reconnectRequired) {
		super(a_message);
		reconnectRequired = a_reconnectRequired;
    }
}
