/*
 * Declares a factory for TCP sockets. Server sockets are made by port, optionally with a backlog
 * and a bind address. Client sockets are made by host name or InetAddress, optionally bound to a
 * local address and port. Each method may throw IOException, and the host-name variants may also
 * report UnknownHostException.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Factory for server and client sockets.
 */
public interface SocketFactory2 {

	//-----------------------------------------------------------------
	// ServerSocket methods
	//-----------------------------------------------------------------

	ServerSocket createServerSocket(int port) throws IOException;

	ServerSocket createServerSocket(int port, int backlog) throws IOException;

	ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException;

	//-----------------------------------------------------------------
	// Socket methods
	//-----------------------------------------------------------------
	Socket createSocket(String host, int port) throws UnknownHostException, IOException;

	Socket createSocket(InetAddress host, int port) throws IOException;

	Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws UnknownHostException, IOException;

	Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException;
	
	/**
	 * This is the only client variant that takes a timeout; its unit and how it is applied are
	 * left to the implementation.
	 */
	Socket createSocket(String host, int port, int timeout) throws UnknownHostException, IOException;

}
