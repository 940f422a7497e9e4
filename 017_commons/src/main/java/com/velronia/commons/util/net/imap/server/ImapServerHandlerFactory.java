package com.velronia.commons.util.net.imap.server;

/**
 * The ImapServer invokes the consumer to handle client's requests, and this
 * interface has a method to build the consumer
 */
public interface ImapServerHandlerFactory {

	/**
	 * @param clientAddress
	 *            IP address of the connected client, can be used for logging
	 *            and identification purpose
	 * @return The consumer of ImapServerConsumer type
	 */
	public ImapServerConsumer createConsumer(String clientAddress);

}
