package com.velronia.commons.util.net.pop3.server;

/**
 * Makes the consumer (mailbox access and login) that one POP3 client connection works with.
 */
public interface Pop3ServerHandlerFactory {
	public Pop3ServerConsumer createConsumer();
}
