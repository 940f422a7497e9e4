/*
 * Starts a UdpReceiver with its TCP listener on port 4445, sends a time request over TCP, checks
 * that the reply is a recent clock value, then stops the receiver. The UDP handler only prints
 * what it receives, and its factory returns HandlerFactory.
 */
package com.velronia.udpft;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TcpClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UdpTimeTest {
	
	int port = 4445;

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testTimeResponse() {
		UdpServerHandler h = new UdpServerHandler() {
			@Override
			public void handlePacket(DatagramSocket socket, DatagramPacket packet) throws IOException {
				byte[] buf = packet.getData();
				
				// Just print the length of the data, then the last byte
				System.out.println(new StringBuilder(decode(""))
						.append(buf.length)
						.append(decode(""))
						.append(buf[buf.length-1]).toString());
			}

			@Override
			public SocketHandlerFactory createFactory() {
				return new HandlerFactory();
			}
		};
		
		UdpReceiver r = new UdpReceiver(port, h);
		try {
			r.start(true);
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
		
		TcpClient cl = new TcpClient();
		// The request is the integer 1, the value of MODE_TIME, and the 8-byte reply buffer fits
		// the long written back for that code; the time must fall within the last 3600000 ms, one
		// hour.
		byte[] request = ByteCodec.intToBytes(1);
		byte[] reply = new byte[8];
		try {
			cl.exchangeBytes(InetAddress.getLoopbackAddress(), port, request, reply);
			long time = ByteCodec.bytesToLong(reply);
			Assert.assertTrue(time > System.currentTimeMillis() - 3600000L);
			System.out.println(new StringBuilder(decode("")).append(time).toString());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		FileUtils.sleep(2000);
		r.stop();
		System.out.println(decode(""));
		FileUtils.sleep(2000);
	}

	@After
	public void tearDown() throws Exception {
	}

}
