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

	public static final String CRLF = "\r\n";
	private static final Marker defaultMarker = new Marker();
	protected Socket socket = null;
	private Marker marker;
	protected String host;
	protected long connectedAt;
	protected InputStream input = null;
	protected OutputStream output = null;
	/** When the connection last sent or received (set on connect). */
	protected long lastActivity;
	/** The port connect(String) uses. */
	protected int defaultPort;
	protected boolean connected;
	/** The read timeout configureStreams gives a new connection; zero leaves the socket's own. */
	protected int defaultSoTimeout;
	/** The host connected to, as the caller named it. */
	protected String remoteHost;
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
		remoteHost = host1;
		// Blocks until connected; the read timeout does not limit the connection attempt.
		socket = new Socket(host1, port1);
		openStreams();
		configureStreams();
	}

	/** Connects to the host at the default port. */
	public void connect(String host1) throws IOException {
		connect(host1, defaultPort);
	}

	/**
	 * Called once a connection is open: applies the default read timeout, takes over the socket's streams and marks the
	 * client connected. Subclasses that speak a protocol open their readers and read the greeting here.
	 */
	protected void configureStreams() throws IOException {
		if (defaultSoTimeout > 0) {
			socket.setSoTimeout(defaultSoTimeout);
		}
		input = socket.getInputStream();
		output = socket.getOutputStream();
		connected = true;
		lastActivity = System.currentTimeMillis();
	}

	/** Closes the socket and its streams. */
	public void disconnect() throws IOException {
		socket.close();
		input.close();
		output.close();
		socket = null;
		input = null;
		output = null;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setDefaultPort(int port) {
		defaultPort = port;
	}

	public int getDefaultPort() {
		return defaultPort;
	}

	public void setDefaultSoTimeout(int timeout1) {
		defaultSoTimeout = timeout1;
	}

	public int getDefaultSoTimeout() {
		return defaultSoTimeout;
	}

	public void setSoTimeout(int timeout1) throws SocketException {
		socket.setSoTimeout(timeout1);
	}

	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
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
