package com.velronia.syncrify.status;

/**
 * The server's status listener, which clients poll for their jobs' state between syncs. The sync handshake asks
 * whether it runs to tell the client its poll window; this server's start starts no such listener, so it reports
 * that none runs and the client gets no poll window. Written from its caller, SyncRequestHandler.
 */
public class StatusServer {

	private static final StatusServer instance = new StatusServer();

	private boolean running;

	public static StatusServer getInstance() {
		return instance;
	}

	public boolean isRunning() {
		return running;
	}
}
