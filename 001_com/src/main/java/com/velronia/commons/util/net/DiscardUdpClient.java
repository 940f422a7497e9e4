package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Client for the Discard UDP service.
 */
public class DiscardUdpClient extends DatagramClientBase {
	
	DatagramPacket packet = new DatagramPacket(new byte[0], 0);

	public static final int discardPort = 9;

	public DiscardUdpClient() {
		super();
	}

	public void send(byte[] buffer, InetAddress host) throws IOException {
		send(buffer, buffer.length, host, discardPort);
	}

	public void send(byte[] buffer, int length, InetAddress host) throws IOException {
		send(buffer, length, host, discardPort);
	}

	public void send(byte[] buffer, int length, InetAddress host, int port) throws IOException {
		packet.setData(buffer);
		packet.setLength(length);
		packet.setAddress(host);
		packet.setPort(port);
		socket.send(packet);
	}
}
