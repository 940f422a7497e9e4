/*
 * Checks whether a local port can be bound right now by opening a temporary TCP or UDP socket on
 * it. Success means the port is free; any exception means it is not.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class PortAvailability {

	public boolean isTcpPortAvailable(int port) {
		try (ServerSocket serverSocket = new ServerSocket()) {
			// With address reuse off, a port still held in TIME_WAIT counts as taken.
			serverSocket.setReuseAddress(false);
			// The bind uses only the address that localhost resolves to, with a backlog of one,
			// and try-with-resources closes the socket so the check releases the port again.
			serverSocket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), port), 1);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isUdpPortAvailable(int port) {
		try (DatagramSocket datagramSocket = new DatagramSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		} 
	}

}
