/*
 * Factory that builds a SocketSession around each Socket it is given.
 */
package com.velronia.commons.callback;

import java.net.Socket;

public interface SocketHandlerFactory {
	public SocketSession createSession(Socket socket);
}
