package com.velronia.udpft;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * UDP Server.
 */

public class UdpServer {
	protected int port;
	protected DatagramSocket socket = null;
	protected int bufferSize;
	{
		bufferSize = 65488;
	}
	protected boolean running;

	protected Thread thread;
	protected DatagramHandler handler;
	protected TransferProtocol control;

	public UdpServer(int port, DatagramHandler handler) {
		this.port = port;
		this.handler = handler;
	}

	public void start(boolean doUdpFileTransfer) throws IOException {
		FileTransferMonitor.getInstance(); // Ensure that the instance is created for FileTransfer to be
											// enabled.
		if (doUdpFileTransfer) {
			this.control = new TransferProtocol(handler.getResponder());
			this.control.listen(port);
		}

		this.socket = new DatagramSocket(port);

		Runnable runnable = new Runnable() {
			public void run() {
				Thread.currentThread().setName(StringDecoder.xorDecode("") + port);
				receiveLoop();
			}
		};

		// Start a thread that receives and handles each packet
		running = true;
		thread = new Thread(runnable);
		thread.start();
	}

	public void stop() {
		socket.close();
		if (control != null) {
			control.stop();
		}
	}

	private void receiveLoop() {
		// Receives datagrams until the socket is closed or fails.
		LoggingFW.log(20000, this, StringDecoder.xorDecode("") + port);
		while (running) {
			byte[] data = new byte[bufferSize];

			// Construct a DatagramPacket to receive data from the UDP
			// socket
			DatagramPacket datagram = new DatagramPacket(data, data.length);

			try {
				// Use the UDP socket to receive data
				socket.receive(datagram);
				handler.handlePacket(socket, datagram);

			} catch (IOException ioe) {
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + port + StringDecoder.xorDecode("") + ioe.getMessage());
				running = false;
			}
		}
	}
}
