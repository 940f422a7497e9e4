/*
 * Creates client sockets in three ways: connected at once, connected with a connect timeout in
 * milliseconds, or bound to a given local address before connecting.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class is a simple factory to create the socket connections.
 */
public class ConnectionFactory {

	public Socket createSocket(String host, int port) throws UnknownHostException, IOException {
		return new Socket(host, port);
	}

	public Socket createSocketWithTimeout(String host, int port, int timeout) throws UnknownHostException, IOException {
		Socket s = new Socket();
		// Unlike the two-argument constructor, connect waits at most timeout milliseconds, and
		// zero means waiting without limit.
		s.connect(new InetSocketAddress(host, port), timeout);
		return s;
	}

	public Socket createBoundSocket(String host, int port, InetAddress bindIP, int locaPort) throws UnknownHostException, IOException {
		return new Socket(host, port, bindIP, 0);
	}

}
