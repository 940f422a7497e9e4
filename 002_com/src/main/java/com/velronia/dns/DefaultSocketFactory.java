/*
 * Opens sockets with the plain java.net constructors and adds nothing of its own: datagram sockets
 * through the openSocket overloads, client sockets through createSocket and listening sockets
 * through createServerSocket. No state is kept, so one instance can serve any number of callers,
 * and each call's errors come straight from the constructor it wraps.
 */
package com.velronia.dns;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Plain sockets for SocketClient and datagram sockets for AbstractUdpClient (the same as the commons.util.net
 * DefaultSocketFactory and DefaultDatagramSocketFactory, on this package's SocketFactory2 and SocketFactory3).
 */
public class DefaultSocketFactory implements SocketFactory2, SocketFactory3 {

	/**
	 * Binds to the given local port and address; port 0 lets the system pick a free port.
	 */
	public DatagramSocket openSocket(int port, InetAddress localAddress) throws SocketException {
		return new DatagramSocket(port, localAddress);
	}

	public DatagramSocket openSocket(int port) throws SocketException {
		return new DatagramSocket(port);
	}

	/**
	 * Binds to any free port on the wildcard address.
	 */
	public DatagramSocket openSocket() throws SocketException {
		return new DatagramSocket();
	}


	/**
	 * backlog caps the queue of pending connections; a value of 0 or less uses the
	 * implementation's default.
	 */
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		return new ServerSocket(port, backlog, bindAddr);
	}

	/**
	 * Connects at once, binding the local end to localHost and localPort (0 picks any free port);
	 * the host name is resolved here, hence UnknownHostException.
	 */
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws UnknownHostException, IOException {
		return new Socket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
		return new Socket(address, port, localAddr, localPort);
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}

	public Socket createSocket(InetAddress address, int port) throws IOException {
		return new Socket(address, port);
	}

	public Socket createSocket(String host, int port) throws UnknownHostException, IOException {
		return new Socket(host, port);
	}

	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new ServerSocket(port, backlog);
	}
}
