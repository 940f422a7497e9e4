/*
 * Supplies the POP3 server with a new Pop3Session each time createConsumer is called.
 */
package com.velronia.xeams.pop3;

import com.velronia.commons.util.net.pop3.server.Pop3ServerConsumer;
import com.velronia.commons.util.net.pop3.server.Pop3ServerHandlerFactory;

public class Pop3SessionFactory implements Pop3ServerHandlerFactory
{
	@Override
	public Pop3ServerConsumer createConsumer()
	{
		return new Pop3Session();
	}
}
