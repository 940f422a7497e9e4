/*
 * Declares factory methods for client and server sockets, addressed by host name or InetAddress.
 * Options include a local bind address and port, a connect timeout, a listen backlog and a server
 * bind address. Implementations decide how each socket is built, and callers get a Socket or
 * ServerSocket or must handle an IOException.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public interface SocketProvider {
	public Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress inaddr, int localPort) throws IOException ;
	public Socket createSocket(String string, int port, int timeout) throws IOException, UnknownHostException;
	public Socket createSocket(String string, int port, InetAddress inaddr, int localPort) throws IOException, UnknownHostException;
	public ServerSocket createServerSocket(int port, int backlogSize, InetAddress inaddr) throws IOException;
	public ServerSocket createServerSocket(int port, int backlogSize) throws IOException;
	public ServerSocket createServerSocket(int port) throws IOException;
	
	public Socket createSocket(String string, int port) throws IOException, UnknownHostException;
	public Socket createSocket(java.net.InetAddress address, int port) throws IOException;
}
