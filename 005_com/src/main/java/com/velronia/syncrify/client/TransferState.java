/*
 * Mutable transfer state: it starts enabled, with both counters at zero.
 */
package com.velronia.syncrify.client;

public class TransferState {
	boolean enabled;
	int retryCount;
	int count = 0;
	
	TransferState() {
		this.retryCount = 0; 
		this.enabled = true;
	}
}
