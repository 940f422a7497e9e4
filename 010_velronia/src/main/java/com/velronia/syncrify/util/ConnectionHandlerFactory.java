/*
 * Lazily builds one shared factory that turns each accepted socket into a new AdminCommandHandler
 * session. On first access it reads an integer limit from a system property, and a positive value
 * attaches a ConnectionListener2 that uses this factory with that limit. Any failure during that
 * setup, including a non-numeric value, is logged and the instance is still returned.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.net2.ConnectionListener2;
import com.velronia.commons.session.Session2;
import com.velronia.commons.session.SessionFactory;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.net.Socket;

/** 
 * Singleton factory that creates a connection handler for each accepted socket.
 */

public class ConnectionHandlerFactory implements SessionFactory {

	/**
	 * Stays null unless the configured limit is positive.
	 */
	private ConnectionListener2 connectionLimiter; 
	private static ConnectionHandlerFactory instance = null;
	
	@Override
	public Session2 createSession(Socket socket) {
		// This function returns only Admin Connection handlers.
		return new AdminCommandHandler(socket);
	}
	
	private ConnectionHandlerFactory() {
	}

	public static ConnectionHandlerFactory getInstance() {
		if (instance == null) {
			// Singleton - Only one instance.
			instance = new ConnectionHandlerFactory();
			
			// The instance is already assigned here, so if setup fails later calls return it
			// without retrying the listener.
			try {
				int connectionLimit = Integer.parseInt( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
				if (connectionLimit > 0) {
					instance.connectionLimiter = new ConnectionListener2(instance);
					instance.connectionLimiter.listenOrExit( connectionLimit);
				}
			} catch (Exception e) {
				LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
			}
		} 
		return instance;
	}
	
}
