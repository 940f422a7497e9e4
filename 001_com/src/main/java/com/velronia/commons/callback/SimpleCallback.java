/*
 * Minimal no-argument callback, which SocketHandlerFactory returns as a socket handler.
 */
package com.velronia.commons.callback;

public interface SimpleCallback {
	void onDone();
}
