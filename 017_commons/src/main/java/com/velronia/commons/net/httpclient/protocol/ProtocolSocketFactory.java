package com.velronia.commons.net.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** 
 * A factory for creating sockets for a particular Protocol.
 * <p>
 * Implementations of this interface should be stateless.
 * </p>
 *
 */
public interface ProtocolSocketFactory {
    
	/**
	 * @see #createSocket(String host, int port, InetAddress localAddress, int localPort)
	 *
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException;
       
	/**
	 * 
	 * Create a new socket and connect it to the given host and port.  
	 *
	 * @param host the host to connect to
	 * @param port the port of the host to connect to
	 * @param localAddress the client host address for socket binding
	 * @param localPort the client port for socket binding
	 * 
	 * @return Socket a new socket
	 *
	 * @throws IOException if an I/O error occurs while creating the socket
         * @throws UnknownHostException if the IP address of the host cannot be determined
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException;
	
}
