package com.velronia.commons.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Base class for clients that communicate with a server over a plain socket.
 *
 */
public abstract class SocketClient {

	private static final Marker defaultMarker = new Marker();
	private Socket socket = null;
	private Marker marker;
	protected String host;
	protected long connectedAt;
	protected InputStream input = null;
	protected OutputStream output = null;
	/**
	 * Kept for the next connect; setTimeout() on an open socket does not update this field.
	 */
	private int timeout = 0; // default timeout is ZERO. ZERO means it will wait indefinitely

	public SocketClient() {
		marker = defaultMarker;
	}

	/**
	 * Open input and output streams for communication and set connected
	 * at time.
	 * 
	 * @throws  IOException
	 */
	protected void openStreams() throws IOException {
		// Must run after the socket is created, so the stored timeout applies before any read.
		socket.setSoTimeout(timeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		// Milliseconds since the epoch.
		connectedAt = System.currentTimeMillis();
	}

	/**
	 * Connect to a host at a port.
	 * 
	 * @param   host1    The server hostname
	 * @param   port1    The server port
	 */
	public final void connect(String host1, int port1) throws IOException {
		host = host1;
		// Blocks until connected; the read timeout does not limit the connection attempt.
		socket = new Socket(host1, port1);
		openStreams();
	}

	/**
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Requires an open connection; after it returns, setTimeout() stores its value again until
		// the next connect.
		socket.close();
		input.close();
		output.close();
		input = null;
		output = null;
		socket = null;
	}

	/**
	 * Sets the socket timeout in milliseconds. If no socket is open yet, the
	 * value is stored and applied when the connection is made.
	 *
	 */
	public final void setTimeout(int timeout1) throws SocketException {
		if (socket == null) {
			timeout = timeout1;
		} else {
			socket.setSoTimeout(timeout1);
		}
	}

	public final InetAddress getLocalAddress() {
		// Requires an open connection.
		return socket.getLocalAddress();
	}

}
