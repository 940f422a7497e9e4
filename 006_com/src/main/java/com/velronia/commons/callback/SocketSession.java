/*
 * Session over a socket whose one operation is close.
 */
package com.velronia.commons.callback;

public interface SocketSession {
	public void close();
}
