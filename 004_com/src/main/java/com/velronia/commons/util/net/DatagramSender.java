/*
 * Sends byte buffers as UDP datagrams through the socket inherited from DatagramSocketWrapper,
 * reusing one DatagramPacket for every send. The shorter overloads fill in the full buffer length
 * or port 9 and then delegate to the four-argument form.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

// Sends datagrams, to port 9 unless another port is given.
public class DatagramSender extends DatagramSocketWrapper {
	public static final int defaultPort = 9;

	DatagramPacket packet = new DatagramPacket(new byte[0], 0);

	public void sendPacket(byte[] buff, InetAddress dest) throws IOException {
		this.sendPacket(buff, buff.length, dest, defaultPort);
	}

	public void sendPacket(byte[] buff, int buffLen, InetAddress dest, int port) throws IOException {
		packet.setData(buff);
		packet.setLength(buffLen);
		packet.setAddress(dest);
		packet.setPort(port);
		socket.send(packet);
	}

	public void sendPacket(byte[] buff, int buffLen, InetAddress dest) throws IOException {
		this.sendPacket(buff, buffLen, dest, defaultPort);
	}
}
