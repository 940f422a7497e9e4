/*
 * Sends raw datagrams through the inherited socket, reusing one packet whose data, length, address
 * and port are reset on each send.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class UdpSender extends DatagramClient {
	DatagramPacket dgram = new DatagramPacket(new byte[0], 0);
	public static final int DEFAULT_PORT = 9;

	public void send( byte[] data, int len, InetAddress dest, int port) throws IOException {
		dgram.setData(data);
		// setData resets the length to the whole array, so setLength must come after it; a len
		// greater than data.length throws.
		dgram.setLength(len);
		dgram.setAddress(dest);
		dgram.setPort( port );
		socket.send(dgram);
	}
	
	public void send( byte[] data, int len, InetAddress address ) throws IOException {
		send( data, len, address, DEFAULT_PORT );
	}
	
	public void send( byte[] data, InetAddress address ) throws IOException {
		send( data, data.length, address, DEFAULT_PORT );
	}
}
