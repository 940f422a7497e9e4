package com.velronia.udpft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.velronia.commons.util.ByteCodec;

/**
 * The transfer server that TransferCli starts (UdpReceiver with its TCP listener and the
 * file-transfer handler): a client asking for mode 1 over TCP gets the server's clock.
 */
public class TransferServerJobTest {

	@Test
	public void answersTheTimeRequestOverTcp() throws Exception {
		// a port free for TCP and UDP both: the TCP listener ends the process when its port is taken
		int port = 0;
		while (port == 0) {
			try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
				port = tcp.getLocalPort();
			} catch (java.net.SocketException taken) {
				// the UDP side of that port is in use: try another
			}
		}
		UdpReceiver receiver = new UdpReceiver(port, new UdpFileTransferHandler());
		receiver.start(true);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			out.write(ByteCodec.intToBytes(1));
			out.flush();
			byte[] answer = new byte[8];
			new DataInputStream(socket.getInputStream()).readFully(answer);
			long serverTime = ByteCodec.bytesToLong(answer);
			assertTrue(Math.abs(System.currentTimeMillis() - serverTime) < 60000);
			assertEquals(-1, socket.getInputStream().read());
		} finally {
			receiver.stop();
		}
	}
}
