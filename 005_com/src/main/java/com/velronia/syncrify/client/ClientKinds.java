package com.velronia.syncrify.client;

import com.velronia.commons.server.CommandHandler;
import com.velronia.commons.server.ServerListener;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * The kinds of client that open the command port, and the start of that port: each connection
 * on it is served by a command session (commons.server.CommandHandler).
 */
public class ClientKinds {

	public enum SSClientType { SYNCRIFY_GUI, SYNCBRIBOX }

	public static void startServer(int port, SSClientType type) {
		try {
			new ServerListener(socket -> {
				final CommandHandler session = new CommandHandler(socket);
				return () -> session.onDone();
			}).listenOnAllAddresses(port);
		} catch (Exception ee) {
			LoggingFW.log(40000, ClientKinds.class, ee.getMessage());
		}
	}
}
