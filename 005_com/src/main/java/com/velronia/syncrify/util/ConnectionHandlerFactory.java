/*
 * Lazily creates one shared instance. On first use it reads a port from a system property, and if
 * that port is above zero it starts a ServerListener on it, passing itself as the PacketReader.
 * readPacket wraps each socket in a new CommandSocketHandler and returns that handler's onDone as
 * the Action.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.callbacks.Action;
import com.velronia.commons.callbacks.PacketReader;
import com.velronia.commons.server.ServerListener;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.Socket;

public class ConnectionHandlerFactory implements PacketReader
{
	private ServerListener server;
	public static ConnectionHandlerFactory getInstance()
	{
		if (instance == null)
		{
			instance = new ConnectionHandlerFactory();
			try
			{
				int port = Integer.parseInt(System.getProperty(unnamed.F.c(""),unnamed.F.c("")));
				if (port>0)
				{
					instance.server = new ServerListener(instance);
					instance.server.listen(port);
				}
			}
			catch (Exception e)
			{
				// The instance is assigned before the try, so a non-numeric port or a listen
				// failure is only logged and the instance is still returned, just without a
				// server.
				LoggingFW.log(40000,unnamed.F.c(""),unnamed.F.c("")+e.getMessage());
			}
		}
		return instance;
	}
	
	private ConnectionHandlerFactory()
	{}
	
	private static ConnectionHandlerFactory instance = null;
	
	public Action readPacket(Socket sock)
	{
		Action handler = new CommandSocketHandler(sock)::onDone;
		return handler;
	}
}
