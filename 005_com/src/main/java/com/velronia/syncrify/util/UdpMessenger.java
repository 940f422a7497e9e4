/*
 * Sends a CacheEntry as one UDP datagram to the configured web port on the loopback address and,
 * when asked, waits for a single reply datagram and parses it back into a CacheEntry. Each call
 * opens its own socket and closes it after sending when no reply is wanted, or after the receive
 * attempt otherwise. The result is null when no port is configured, no reply is wanted, or the
 * reply cannot be parsed, while receive failures such as timeouts are rethrown.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.CacheEntry;
import unnamed.StringDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpMessenger {

	private static final String LOG_TAG = "UDPMessenger";

	/**
	 * sends the given message to the server and waits for a reply if waitForReply
	 * is true. If waitForReply, a cache object from the reply is sent back.
	 * @throws IOException
	 */
	public CacheEntry send(CacheEntry msg, int timeOut, boolean waitForReply) throws IOException {

		// nothing to send to if no port is configured
		int webPort = ClientConfig.getInstance().getWebPort();
		// A port of zero or below means none is configured, so the call returns null before any
		// socket opens, even when a reply was requested.
		if (webPort <1) {
			return null;
		}

		DatagramSocket socket = new DatagramSocket();
		// The timeout, in milliseconds, bounds only the later receive; zero would make it wait
		// indefinitely.
		socket.setSoTimeout(timeOut);

        byte[] outBuffer = msg.toBytes();
		InetAddress ia = NetAddresses.getLoopbackAddress();
		
        if (LoggingFW.isDebugEnabled(LOG_TAG)) {
        	LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
	        LoggingFW.log(10000, LOG_TAG, new StringBuilder(StringDecoder.xorDecode("")).append(ia.toString()).append(StringDecoder.xorDecode("")).append(webPort).append(StringDecoder.xorDecode("")).append(outBuffer.length).toString());
        }
		
        // Addressed to the loopback address, so the listener must run on the same machine.
        DatagramPacket packet = new DatagramPacket(outBuffer, outBuffer.length, ia, webPort); 
        int port = packet.getPort();
        // A mismatch is only logged; sending still goes ahead.
        if (port != webPort) {
        	// Shouldn't happen
        	LoggingFW.log(30000, this, new StringBuilder(StringDecoder.xorDecode("")).append(port).append(StringDecoder.xorDecode("")).append(webPort).toString());
        }
		socket.send(packet);
        if (LoggingFW.isDebugEnabled(LOG_TAG)) {
	        LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
        }
		        
		if (!waitForReply) {
			socket.close();
			return null;
		}

		// Waiting for the response if it is expected
		byte[] buf = new byte[512];
        if (LoggingFW.isDebugEnabled(LOG_TAG)) {
	        LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
        }
        // Replies longer than 512 bytes are cut to the buffer size, which can leave an unparsable
        // reply.
        packet = new DatagramPacket(buf, buf.length);

        if (LoggingFW.isDebugEnabled(LOG_TAG)) {
	        LoggingFW.log(10000, LOG_TAG, new StringBuilder(StringDecoder.xorDecode("")).append(packet.getPort()).append(StringDecoder.xorDecode("")).append(socket.getLocalPort()).append(StringDecoder.xorDecode("")).append(socket.getLocalPort()).toString());
        }
        
        String res;
		try {
	        socket.receive(packet);
	        int length = packet.getLength();
			
			// Only the received length is decoded, using the platform default charset.
			res = new String(packet.getData(), 0 , length);
	        if (LoggingFW.isDebugEnabled(LOG_TAG)) {
	        	LoggingFW.log(10000, LOG_TAG, new StringBuilder(StringDecoder.xorDecode("")).append(res).toString());
	        }
		} catch (IOException ie) {
			// This is usually a SocketTimeoutException or SocketException
	        LoggingFW.log(10000, LOG_TAG, new StringBuilder(StringDecoder.xorDecode("")).append(ie.getMessage()).toString());
			// Rethrown after logging; the finally block still closes the socket.
			throw ie;
	        
		} finally {
			socket.close();
		}
        
		CacheEntry reply;
		try {
			// A reply that CacheEntry rejects is logged and turned into a null result instead of
			// an exception.
			reply = new CacheEntry(res);
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
			reply = null;
		}
		
		return reply;
	}
	
}
