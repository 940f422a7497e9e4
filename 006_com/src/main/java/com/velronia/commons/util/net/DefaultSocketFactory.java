/*
 * Implements SocketFactory2 with plain java.net sockets and server sockets, adding no wrapping or
 * extra settings. Every method except the timed createSocket maps straight onto the matching
 * constructor.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class DefaultSocketFactory implements SocketFactory2 {

	/**
	 * Unlike the other createSocket overloads, this connects through connect with an explicit
	 * timeout in milliseconds. A timeout of 0 waits without limit, and when the timeout expires a
	 * SocketTimeoutException is raised.
	 */
	@Override
	public Socket createSocket(String host, int port, int timeout) throws UnknownHostException, IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	/**
	 * A null bindAddr accepts connections on all local addresses, and backlog caps the number of
	 * queued incoming connections.
	 */
	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		ServerSocket socket = new ServerSocket(port, backlog, bindAddr);
		return socket;
	}

	/**
	 * Connects during construction and binds the local end to localHost and localPort; a localPort
	 * of 0 lets the system pick a free port.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws UnknownHostException, IOException {
		return new Socket( host, port, localHost, localPort );
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
		Socket socket = new Socket( address, port,  localAddr, localPort );
		return socket;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		ServerSocket socket = new ServerSocket(port);
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		Socket socket = new Socket( address, port );
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws UnknownHostException, IOException {
		Socket socket = new Socket( host, port );
		return socket;
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		ServerSocket socket = new ServerSocket(port, backlog);
		return socket;
	}
}
