package com.velronia.commons.util.net;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * <code>SmtpConnection</code> creates a connection to an SMTP server. It
 * provides basic facilities to connect to the SMTP server and open the
 * socket's streams.
 * 
 */
public abstract class SmtpConnection {

	private static final SocketCreator defaultSocketCreator = new SocketCreator();

	protected String host;
	/**
	 * Used as both the connect timeout and the read timeout (SO_TIMEOUT). 0 means wait
	 * indefinitely.
	 */
	private int timeout = 60000; // Wait 1 minute by default
	protected Socket socket = null;
	protected Socket bindSocket;
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;

	private SocketCreator socketCreator = defaultSocketCreator;

	// Time of the last activity on the socket
	protected long lastActivity;

	protected void openStreams() throws IOException {
		socket.setSoTimeout(timeout); 
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Opens a connection to the SMTP server.
	 * 
	 * @param host the hostname of the SMTP server
	 * @param port the port number of the SMTP server
	 * @throws SocketException if the socket cannot be configured
	 * @throws IOException if an I/O error occurs
	 */
	public final void connect(final String host, final int port) throws SocketException, IOException {
		this.host = host;

		// When set, the connection is bound to that local address. Any IOException, including a
		// failed connect, leads to one retry without binding.
		String ip = System.getProperty("outbound.smtp.binding.ip");
		if (ip != null) {
			try {
				InetAddress addr = InetAddress.getByName( ip );
				socket = socketCreator.createBoundSocket(host, port, addr, 0);
			} catch (IOException e) {
				LoggingFW.log( 40000, this, "Unable to bind to " + ip + " for sending out-bound email. " + e.getMessage() );
				if ( timeout > 0 ) socket = socketCreator.createSocketWithTimeout(host, port, timeout);
				else socket = socketCreator.createSocket(host, port);
			}
		} else {
			if ( timeout > 0 ) socket = socketCreator.createSocketWithTimeout(host, port, timeout);
			else socket = socketCreator.createSocket(host, port);
		}

		// Applies the read timeout and sets lastActivity.
		openStreams();
	}

	/**
	 * Closes the socket and its streams.
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	public void close() throws IOException {
		// Must only be called while connected; socket and streams are null before connect and
		// after close.
		socket.close();
		if (bindSocket != null && !bindSocket.isClosed()) {
			bindSocket.close();
		}
		inputStream.close();
		outputStream.close();

		socket = null;
		inputStream = null;
		outputStream = null;
	}

	/**
	 * Before connect this sets the stored value used for connect and read. Afterwards it changes
	 * only the open socket's read timeout; the stored value stays the same.
	 */
	public final void setTimeout(final int timeout) throws SocketException {
		if ( socket == null ) {
			this.timeout = timeout;
		} else {
			socket.setSoTimeout(timeout);
		}
	}

	public SmtpConnection() {}

	/**
	 * Only valid while connected.
	 */
	public final InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}
}
