/*
 * Accepts incoming socket connections and turns each socket handed to accept into a new
 * RemoteCommandHandler session. The single instance from getInstance tries up to 20 successive
 * ports until one listens.
 */
package com.velronia.syncrify.client.command;

import com.velronia.commons.net2.ConnectionListener2;
import com.velronia.commons.session.Session2;
import com.velronia.commons.session.SessionFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.Socket;

import unnamed.StringDecoder;

public class ConnectionAcceptor implements SessionFactory {

	private ConnectionListener2 listener;
	private static ConnectionAcceptor instance = null;

	@Override
	public Session2 accept(Socket s) {
		return new RemoteCommandHandler(s);
	}

	private ConnectionAcceptor(int listenPort) {

		/*
		 * Let us try 20 times and then give up
		 */
		int tryCount = 0;
		while (tryCount < 20) {
			if ( tryListen ( listenPort )) {
				return;
			} else {
				
				// The pre-increment logs the next port and makes it the next try: a failure on
				// 5000 logs 5000 and 5001, then tries 5001.
				LoggingFW.log(30000, this, StringDecoder.decode("") + listenPort + StringDecoder.decode("") + ++listenPort);
				
				tryCount++;
			}
		}
	}
	
	/**
	 * A port of zero or below skips listening but still counts as success, so retrying stops.
	 */
	private boolean tryListen ( int listenPort ) {
		try {
			/*
			 * Only listen when a positive port is given
			 */
			if (listenPort > 0) {
				listener = new ConnectionListener2(this);
				listener.listen(listenPort);
			}
			
			return true;
		} catch (Throwable e) {
			LoggingFW.log(
					40000,
					StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
			return false;
		}		
	}

	/**
	 * Only the first call's port is used.
	 */
	public static ConnectionAcceptor getInstance(int listenPort) {
		
		if (instance == null) {
			instance = new ConnectionAcceptor(listenPort);
		}
		return instance;
	}
	
	private ConnectionAcceptor() {
		
	}

}
