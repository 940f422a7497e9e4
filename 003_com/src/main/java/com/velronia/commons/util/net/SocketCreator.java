/*
 * Opens client sockets in one of three ways: a plain connect, a connect limited by a timeout in
 * milliseconds, or a connect from a chosen local address.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketCreator {

	public Socket createSocket(String host, int port) throws UnknownHostException, IOException{
		return new Socket(host, port);
	}
	
	public Socket createSocketWithTimeout(String host, int port, int timeout) throws UnknownHostException, IOException{
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), timeout);
		return s;
	}
	
	public Socket createBoundSocket(String host, int port, InetAddress localAddr, int localPort) throws UnknownHostException, IOException {
		// The local port is always 0, which lets the system pick one, whatever localPort holds.
		return new Socket(host, port, localAddr, 0);
	}
	
}
