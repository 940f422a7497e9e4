/*
 * Factory that produces a SimpleCallback handler for a given socket.
 */
package com.velronia.commons.callback;

import java.net.Socket;

public interface SocketHandlerFactory {
	SimpleCallback createHandler(Socket socket);
}
