/*
 * Checked exception with a message, thrown by VSSAdapter when loading, initialization or volume
 * creation fails.
 */
package com.velronia.syncrify.client;

public class VSSException extends Exception {

	public VSSException( String message ) {
		super( message );
	}
	
}
