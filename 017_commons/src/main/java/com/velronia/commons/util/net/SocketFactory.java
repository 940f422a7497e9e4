package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 *<p>
 * Factory class to create sockets. If an application intends to use
 * an alternative to Java's default socket library, it can use this interface.
 */
public interface SocketFactory {

	/**
	 * The overloads follow the java.net.Socket and ServerSocket constructor forms. Variants taking
	 * a String host may throw UnknownHostException when the name does not resolve.
	 */
	public Socket createSocket(String host, int port) throws UnknownHostException, IOException;
	public Socket createSocket(String host, int port, int localTimeout) throws UnknownHostException, IOException;
	public Socket createSocket(InetAddress host, int port) throws IOException;
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws UnknownHostException, IOException;
	public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException;
	
	public ServerSocket createServerSocket(int port) throws IOException;
	public ServerSocket createServerSocket(int port, int backlog) throws IOException;
	/**
	 * backlog bounds the queue of pending connections, and bindAddr chooses which local address to
	 * listen on.
	 */
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException;
	
}
