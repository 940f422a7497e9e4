/*
 * Lets callers ask whether a transfer is active and report errors with a message and numeric code.
 */
package com.velronia.udpft;

public interface TransferObserver {

	boolean isActive();
	void reportError(String msg, int code);

}
