package com.velronia.syncrify.client.launcher;

import com.velronia.commons.callbacks.Action;
import com.velronia.commons.callbacks.PacketReader;
import com.velronia.commons.server.ServerListener;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.Socket;

import unnamed.StringDecoder;

/**
 * This class wraps around ServerListener and provides a singleton interface.
 */
public class ConnectionServer implements PacketReader {

	private ServerListener listener;
	private static ConnectionServer instance = null;
	
	public static ConnectionServer getInstance( int port){
		if ( instance == null){
			instance = new ConnectionServer(port);
		}
		
		return instance;
	}
	
	/**
	 * Creates the server, trying successive ports starting at the given one.
	 */
	private ConnectionServer(int port) {
		 // Try 20 times
		for ( int i = 0; i < 20; i++){
			if ( tryListen( port)){
				return;
			}
			
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + port++ + StringDecoder.xorDecode("") + port);
		}
	}
	
	private ConnectionServer() {
	}
	
	/**
	 * Tries to create a server listener at given port. If it succeeds, or the port
	 * is not positive, it returns true; else the exception is logged and false
	 * is returned.
	 */
	private boolean tryListen( int port){
		try{
			if ( port > 0){
				listener = new ServerListener(this);
				listener.listenOnAllAddresses( port);
			}
			return true;
		}
		catch( Throwable t){
			LoggingFW.log( 40000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("")+ t.getMessage());
		}
		return false;
	}

	@Override
	public Action readPacket(Socket socket) {
		return new ControlSession(socket);
	}   

}
