/*
 * Returns a new FileTransferSession for each socket passed to createSession, so connections served
 * through this factory follow that session's request-code protocol.
 */
package com.velronia.udpft;

import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.callback.SocketSession;

import java.net.Socket;

public class HandlerFactory implements SocketHandlerFactory {

	@Override
	public SocketSession createSession(Socket s) {
		return new FileTransferSession(s);
	}

}
