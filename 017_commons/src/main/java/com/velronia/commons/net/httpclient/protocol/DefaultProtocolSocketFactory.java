package com.velronia.commons.net.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The default class for creating protocol sockets for the 
 * standard HTTP protocol.
 *
 * <p>
 * The {@link Object#equals} and {@link Object#hashCode} methods should
 * be overridden based on the {@link Protocol protocol} object's behavior.
 * </p>
 *
 */
public class DefaultProtocolSocketFactory implements ProtocolSocketFactory {

	/**
	 * One shared instance; the class has no instance fields, so any caller can reuse it.
	 */
	private final static DefaultProtocolSocketFactory factory = new DefaultProtocolSocketFactory();

	/**
	  * Gets an singleton instance of the DefaultProtocolSocketFactory.
	  * @return a DefaultProtocolSocketFactory
	  */
	static DefaultProtocolSocketFactory getSocketFactory() {
		return factory;
	}
	
	/**
	 * Class object used by equals and hashCode, looked up on first use and then cached.
	 */
	static Class defaultProtocolSocketFactoryClass;
	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError, so callers need no try block.
	 */
	static Class classForName(String s) {
		try { return Class.forName(s); }
		catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage());}
	}
	
    /**
     * @see ProtocolSocketFactory#createSocket(String,int)
     */
	public Socket 	createSocket(String host, int port) throws IOException, UnknownHostException { return new Socket(host, port); }

    /**
     * @see ProtocolSocketFactory#createSocket(String,int,InetAddress,int)
     */
	public Socket 	createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException { 
		// Binds the local end to clientHost and clientPort, then connects to host and port.
		return new Socket(host, port, clientHost, clientPort); 
	}

	public boolean 	equals(Object obj) {
		// Equal to any object whose class is exactly this one; subclasses are never equal because
		// classes are compared, not instanceof.
		return ((obj != null) && obj.getClass().equals((defaultProtocolSocketFactoryClass == null) ? (defaultProtocolSocketFactoryClass = classForName("com.velronia.commons.net.httpclient.protocol.DefaultProtocolSocketFactory")): defaultProtocolSocketFactoryClass));
	}

	/**
	 * All instances of DefaultProtocolSocketFactory are the same.
	 */
	public int hashCode() { return ((defaultProtocolSocketFactoryClass == null) ? (defaultProtocolSocketFactoryClass = classForName("com.velronia.commons.net.httpclient.protocol.DefaultProtocolSocketFactory")): defaultProtocolSocketFactoryClass).hashCode(); }


}
