/*
 * Accepts TCP connections on one background thread and passes each accepted socket to the session
 * factory, whose session then runs on its own thread. listen, listenOn or listenOrExit first sets
 * serverSocket and then starts the thread running acceptLoop, which reads that field.
 */
package com.velronia.commons.net2;

import com.velronia.commons.session.Session2;
import com.velronia.commons.session.SessionFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

public class ConnectionListener2 {

	private SessionFactory	sessionFactory;
	private ServerSocket	serverSocket		= null;
	public final int		defaultPort			= 32786;
	private boolean			stopped				= false;

	/**
	 * If no server socket was created this logs and returns at once. Otherwise it blocks in accept
	 * until the thread is interrupted or stopped is true, and the interrupt flag is checked only
	 * between accepts.
	 */
	private void acceptLoop() {
		Socket socket;

		if (serverSocket == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}

		LoggingFW.log(20000, this, StringDecoder.decode(""));
		while (!this.stopped) {
			if (Thread.interrupted()) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				break;
			}
			socket = null;
			try {
				socket = serverSocket.accept();
				// Five minute read timeout for each client
				socket.setSoTimeout(300000);
			} catch (IOException e) {
				// Accept errors are logged only while the listener is not stopped, and the loop
				// moves on to the next accept either way.
				if (!this.stopped) {
					LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
				continue;
			} catch (Exception e) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				continue;
			}

			// start2 runs the session on its own thread, so a slow client does not delay the next
			// accept.
			Session2 session = this.sessionFactory.createSession(socket);
			session.start2();

		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
	}

	/**
	 * Binds to the given local address with a backlog of 50 pending connections, and a failure is
	 * thrown before any accept thread starts.
	 */
	public void listenOn(int port, InetAddress addr) throws IOException {
		try {
			serverSocket = new ServerSocket(port, 50, addr);
		} catch (IOException e) {
			throw e;
		}
		startAcceptThread();
	}

	public ConnectionListener2(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	private void startAcceptThread() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		};
		Thread thread = new Thread(r);
		thread.start();
	}

	public void listen(int port) throws IOException {
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			throw e;
		}
		startAcceptThread();
	}

	/**
	 * On a BindException this ends the JVM with exit status 0. On any other IOException the accept
	 * thread still starts, and acceptLoop then finds no server socket, logs and returns.
	 */
	public void listenOrExit(int port) {
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			if (e instanceof BindException) {
				LoggingFW.log(50000, this, StringDecoder.decode(""));
				System.exit(0);
				return;
			}
		}
		startAcceptThread();
	}

}
