/*
 * Listens for UDP datagrams on one port in a background thread and passes each to a
 * UdpServerHandler, optionally serving TCP on the same port number through a SocketServer. start
 * must run before stop, since stop closes the socket that start creates.
 */
package com.velronia.udpft;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.server.SocketServer;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpReceiver {
	protected DatagramSocket socket = null;
	protected boolean running;
	protected int bufferSize = 65488;
	protected UdpServerHandler handler;
	protected SocketServer server;
	protected Thread receiverThread;
	protected int port;

	private void receiveLoop() {
		LoggingFW.log(20000, this, decode("") + port);

		while (running) {
			// Fresh buffer for each packet
			byte[] buf = new byte[bufferSize];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);

				handler.handlePacket(socket, packet);

			} catch (IOException e) {
				LoggingFW.log(20000, this, decode("") + port + decode("") + e.getMessage());
				// Any receive error ends the loop, including the SocketException raised when stop
				// closes the socket.
				running = false;
			}
		}
	}

	public void stop() {
		socket.close();
		if (server != null) {
			server.stop();
		}
	}

	public UdpReceiver(int port, UdpServerHandler h) {
		this.port = port;
		this.handler = h;
	}

	/**
	 * 
	 * @param tcpEnabled - Whether or not a TCP listener is started on the same port as well.
	 * @throws IOException
	 */
	public void start(boolean tcpEnabled) throws IOException {
		FileCache.getInstance();
		
		// Tcp Listener if necessary
		if (tcpEnabled) {
			server = new SocketServer(handler.getHandler());
			server.listen(port);
		}
		
		// Start the UDP listener
		socket = new DatagramSocket(port);

		Runnable r = new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setName(new StringBuilder(decode("")).append(port).toString());
				receiveLoop();
			}
		};

		running = true;
		receiverThread = new Thread(r);
		receiverThread.start();
	}
}
