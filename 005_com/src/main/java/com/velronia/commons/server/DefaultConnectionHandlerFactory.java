/*
 * Creates a CommandHandler for each accepted socket and returns its onDone method as the Action to
 * run.
 */
package com.velronia.commons.server;

import com.velronia.commons.callbacks.Action;
import com.velronia.commons.callbacks.PacketReader;

import java.net.Socket;

public class DefaultConnectionHandlerFactory implements PacketReader {
	@Override
	public Action readPacket(Socket clientSocket) {
		return new CommandHandler(clientSocket)::onDone;
	}
}
