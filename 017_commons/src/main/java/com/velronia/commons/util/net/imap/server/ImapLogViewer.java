package com.velronia.commons.util.net.imap.server;

/**
 * Shown the protocol lines a server receives from and sends to its client.
 */
public interface ImapLogViewer {
	public void receivedFromClient(String message);

	public void sentToClient(String message);
}
