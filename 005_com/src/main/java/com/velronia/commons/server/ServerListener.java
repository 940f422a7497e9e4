/*
 * Accepts TCP connections on a background thread and hands each one to a PacketReader, then calls
 * run2 on the Action it returns. listen, listenOn and listenOnAllAddresses each open the server
 * socket and then start the accept thread. stop sets the stopped flag, closes the socket so a
 * blocked accept fails, and interrupts the thread.
 */
package com.velronia.commons.server;

import com.velronia.commons.callbacks.Action;
import com.velronia.commons.callbacks.PacketReader;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ServerListener listens on a port for any incoming client connections.
 *
 * Each accepted socket is passed to the supplied PacketReader, and the Action
 * it returns is started.
 *
 */
public class ServerListener {

	protected Thread acceptThread;
	public final int port = 32786;
	/**
	 * Lets acceptLoop tell an accept failure caused by stop from a real error.
	 */
	protected boolean stopped;
	protected PacketReader handlerFactory;

	protected ServerSocket serverSocket = null;

	protected String getServerName() {
		return StringDecoder.xorDecode("");
	}

	public void stop() {
		stopped = true;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + getServerName() + StringDecoder.xorDecode(""));
			}
		}

		if (acceptThread != null)
			acceptThread.interrupt();
	}

	/**
	 * Returns at once when no server socket was opened, which listen allows after a non-bind
	 * error.
	 */
	private void acceptLoop() {

		if (serverSocket == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return;
		}

		LoggingFW.log(20000, this, getServerName() + StringDecoder.xorDecode(""));
		while (!stopped) {
			Socket client = null;

			if (Thread.interrupted()) {
				LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
				break;
			}

			try {
				client = serverSocket.accept();
				// Each client socket gets a read timeout of 5 minutes, i.e. 300000 ms.
				client.setSoTimeout(60000 * 5);
			}

			catch (IOException e) {
				// After stop, closing the socket makes accept throw; the stopped check turns that
				// into a clean exit.
				if (!stopped) {
					LoggingFW.log(20000, this, StringDecoder.xorDecode("") + e.getMessage());
					continue;
				} else {
					break;
				}
			}

			// any other failure is logged and the loop goes on
			catch (Exception e) {
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + getServerName() + StringDecoder.xorDecode("") + e.getMessage());
				continue;
			}

			Action action = handlerFactory.readPacket(client);
			// run2 runs on the accept thread, so a slow Action delays the next accept.
			action.run2();
		}

		LoggingFW.log(20000, this, getServerName() + StringDecoder.xorDecode(""));
	}

	/**
	 * Starts the thread which accepts connections
	 */
	private void startAcceptThread() {

		Runnable runnable = new Runnable() {
			public void run() {
				acceptLoop();
			}
		};
		acceptThread = new Thread(runnable);
		acceptThread.start();
	}

	public void listen(int serverPort) {
		try {
			// A BindException ends the JVM. Other IOExceptions are only logged, and the accept
			// thread then finds no socket if none was opened before.
			serverSocket = new ServerSocket(serverPort);
		} catch (IOException x) {
			LoggingFW.log(40000, this, x.getMessage(), x);
			if (x instanceof BindException) {
				LoggingFW.log(50000, this, StringDecoder.xorDecode(""));
				System.exit(0);
				return;
			}
		}

		startAcceptThread();
	}

	public void listenOn(int serverPort, InetAddress ipAddress) throws IOException {
		try {
			// Binds with a backlog of 50 on the given address; failures propagate and no accept
			// thread starts.
			serverSocket = new ServerSocket(serverPort, 50, ipAddress);
		} catch (IOException ex) {
			throw ex;
		}

		startAcceptThread();
	}

	public void listenOnAllAddresses(int serverPort) throws IOException {
		try {
			serverSocket = new ServerSocket(serverPort);
		} catch (IOException ex) {
			throw ex;
		}

		startAcceptThread();
	}

	public ServerListener(PacketReader handlerFactory) {
		stopped = false;
		this.handlerFactory = handlerFactory;
	}
}
