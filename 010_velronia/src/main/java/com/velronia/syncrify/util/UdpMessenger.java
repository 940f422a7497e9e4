/*
 * Sends a ProfileEntry as one UDP datagram to the loopback address on the data port from
 * ClientSettings2. When a reply is expected, it waits for one datagram and parses it back into a
 * ProfileEntry; otherwise it returns null after sending.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientSettings2;
import com.velronia.syncrify.client.ProfileEntry;
import unnamed.StringDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpMessenger {

	private static final String logTag = "UDPMessenger";

	public ProfileEntry sendMessage(ProfileEntry msg, int replyTimeInMillis, boolean expectReply) throws IOException {
		int port = ClientSettings2.getInstance().getDataPort();
		// A port below 1 means nothing is sent and no socket is opened.
		if (port < 1) {
			return null;
		}
		DatagramSocket socket;
		socket = new DatagramSocket();
		// Only affects receive: it throws SocketTimeoutException, an IOException, after this many
		// milliseconds, and zero waits forever.
		socket.setSoTimeout( replyTimeInMillis);

		byte[] buf = msg.toBytes();
		InetAddress address = NetworkUtils.getLoopbackAddress();

		if (LoggingFW.isDebugEnabled( logTag)) {
			LoggingFW.log( 10000, logTag, StringDecoder.decode(""));
			LoggingFW.log( 10000, logTag, StringDecoder.decode("") + address.toString() + StringDecoder.decode("") + port 
				+ StringDecoder.decode("")+buf.length);
		}
		DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);

		int destinationPort = packet.getPort(); 
		if (destinationPort != port) {
			LoggingFW.log( 30000, this, StringDecoder.decode("")
					+ destinationPort + StringDecoder.decode("") + port);
		}

		socket.send(packet);
		if (LoggingFW.isDebugEnabled( logTag)) {
			LoggingFW.log( 10000, logTag, StringDecoder.decode(""));
		}

		// No reply expected
		if (!expectReply) {
			// The socket is closed on both paths, here for send-only calls and in the finally
			// block after a reply.
			socket.close();
			return null;
		}

		// get response
		byte[] buf2 = new byte[512];
		if (LoggingFW.isDebugEnabled( logTag)) {
			LoggingFW.log( 10000, logTag, StringDecoder.decode(""));
		}
		// Replies longer than 512 bytes are cut to the buffer size.
		DatagramPacket packet2 = new DatagramPacket(buf2, buf2.length);
		if (LoggingFW.isDebugEnabled( logTag)) {
			LoggingFW.log( 10000, logTag, StringDecoder.decode("") 
					+ packet2.getPort() + StringDecoder.decode("") + socket.getLocalPort()
					+ StringDecoder.decode("") + socket.getLocalPort());
		}
	
		try {
			socket.receive(packet2);
		} catch (IOException e) {
			LoggingFW.log( 10000, logTag, StringDecoder.decode("") + e.getMessage());
			// Rethrown after logging, so a timeout reaches the caller.
			throw e;
		} finally {
			socket.close();
		}

		int responseLength = packet2.getLength();
		// Only the received length is decoded, using the platform default charset.
		String received = new String(packet2.getData(), 0, responseLength );
		if (LoggingFW.isDebugEnabled( logTag)) {
			LoggingFW.log(10000, logTag, StringDecoder.decode("") + received);
		}

		try {
			return new ProfileEntry( received);
		} catch (VelroniaException e) {
			LoggingFW.log( 30000, this, StringDecoder.decode("") + e.getMessage());
			return null;
		} 
	}
}
