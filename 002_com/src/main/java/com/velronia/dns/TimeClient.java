package com.velronia.dns;

import java.io.IOException;
import java.net.DatagramPacket;

public final class TimeClient extends AbstractUdpClient {

	//////////////////////////////////////////////////////////////////////////
	// Application Level Constants
	//////////////////////////////////////////////////////////////////////////
    public static final int TIME_PORT = 37;

	private byte[] sendBuffer = new byte[1];
	private byte[] receiveBuffer = new byte[4];

	//////////////////////////////////////////////////////////////////////////
	// The Java epoch is 1970
	// The time protocol epoch used by the time service is 1900
	//////////////////////////////////////////////////////////////////////////
    public final static long EPOCH_OFFSET = 2208988800L;

	//////////////////////////////////////////////////////////////////////////
	// Converts the 4 bytes returned from TIME server into long
	//////////////////////////////////////////////////////////////////////////
	private long toLong(byte[] array) {
		long result = 0;
		result |= ((array[0] & 0xFF) << 24) & 0xFFFFFFFFL;
		result |= ((array[1] & 0xFF) << 16) & 0xFFFFFFFFL;
		result |= ((array[2] & 0xFF) << 8) & 0xFFFFFFFFL;
		result |= (array[3] & 0xFF) & 0xFFFFFFFFL;
		return result;
	}


	/**
	 * Makes long-distance (UDP) time request to the host specified
	 * using TIME_PORT (37).
	 *
	 */
	public long requestTime(java.net.InetAddress timeServer) throws IOException {
		return requestTime(timeServer, TIME_PORT);
	}

	public long requestTime (java.net.InetAddress timeServer, int port) throws IOException {
		DatagramPacket request = new DatagramPacket(sendBuffer, sendBuffer.length, timeServer, port );
		DatagramPacket response = new DatagramPacket(receiveBuffer, receiveBuffer.length);

		super.socket.send(request);	// throws java.io.IOException
		super.socket.receive(response);	// throws java.io.IOException

		return ( toLong(receiveBuffer) );
	}

	/**
	 * Initializes the TimeClient but does not do much more than that.
	 * To be able to make actual request to the <i>udp</i> time service,
	 * one must call requestTime() method.
	 *
	 */
	public TimeClient() {
		super();
	}


	/**
	 * Makes long-distance (UDP) time request to the host specified
	 * using TIME_PORT (37).
	 *
	 */
	public java.util.Date requestDate (java.net.InetAddress timeServer)
		throws IOException {
		return new java.util.Date( (requestTime(timeServer, TIME_PORT) - EPOCH_OFFSET) * (1000L) );
	}

	/**
	 * Makes long-distance (UDP) time request to the host specified
	 * using the port specified instead of TIME_PORT.
	 *
	 */
	public java.util.Date requestDate (java.net.InetAddress timeServer, int port)
		throws IOException {
		return new java.util.Date( (requestTime(timeServer, port) - EPOCH_OFFSET) * (1000L) );
	}
}
