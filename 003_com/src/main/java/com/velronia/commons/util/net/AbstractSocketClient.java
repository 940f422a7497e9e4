package com.velronia.commons.util.net;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The class that implements a generic Socket oriented clients.
 */
public abstract class AbstractSocketClient {

	/** The socket connection */
	protected Socket socket = null;

	/**
	 * A second socket that is closed together with the main socket connection
	 */
	protected Socket wrappedSocket;

	/** Input stream attached to the socket */
	protected InputStream input = null;

	/** Output stream attached to the socket */
	protected OutputStream output = null;

	/** Name of the host connected to */
	protected String host;

	/** The factory that is used to create the socket. */
	private ConnectionFactory factory;

	/** Default timeout in milliseconds. A value of zero implies a wait forever behaviour */
	private int timeout = 0;

	/**
	 * Time in milliseconds at which the streams of the connection were opened
	 */
	protected long lastActivity;

	// Initialize default connection factory
	private static final ConnectionFactory defaultFactory = new ConnectionFactory();

	/**
	 * Constructs a new AbstractSocketClient
	 */
	public AbstractSocketClient() {
		// All instances share one stateless default factory.
		factory = defaultFactory;
	}

	/**
	 * Method which returns the input and output streams from the socket.
	 * @throws IOException
	 */
	protected void openStreams() throws IOException {
		// Requires socket to be set. The stored timeout also becomes the read timeout, and
		// lastActivity marks when the streams opened.
		socket.setSoTimeout(timeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Method to connect to a remote server. On connect, it opens the connection, creates and gets the input and output streams required
	 * for communication.
	 * @param host IP or domain name
	 * @param port to connect to
	 * @throws SocketException
	 * @throws IOException
	 */
	public final void connect(String host, int port) throws SocketException, IOException {
		this.host = host;
		// When set, the outbound.smtp.binding.ip address is the local address, with a
		// system-chosen port. Any IOException, including a failed connect or an unresolvable bind
		// address, falls back to an unbound connection attempt.
		String bindIP = System.getProperty("outbound.smtp.binding.ip"); //$NON-NLS-1$

		if (bindIP != null) {
			try {
				InetAddress addr = InetAddress.getByName(bindIP);
				socket = factory.createBoundSocket(host, port, addr, 0);				
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, "Unable to bind to " + bindIP + " for sending out-bound email. " + ioe.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				// A positive timeout limits the connect. Zero blocks until the system gives up.
				if (timeout > 0) {
					socket = factory.createSocketWithTimeout(host, port, timeout);					
				} else {
					socket = factory.createSocket(host, port);					
				}
			}
		} else if (timeout > 0) {
			socket = factory.createSocketWithTimeout(host, port, timeout);
		} else {
			socket = factory.createSocket(host, port);
		}

		openStreams();
	}

	/**
	 * Method to make sure that the connection to the SMTP server is properly closed. This should be called in the Finally section of
	 * the routines that use this object.
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Valid only after a successful connect, since socket, input and output are used without
		// null checks. Closing the socket also closes its streams.
		socket.close();

		if (wrappedSocket != null && !wrappedSocket.isClosed()) {
			wrappedSocket.close();
		}

		input.close();
		output.close();
		socket = null;
		input = null;
		output = null;
	}

	/**
	 * Sets the timeout
	 * @param timeout in number of milli seconds. A value of zero implies never ending timeout
	 * @throws SocketException
	 */
	public final void setTimeout(int timeout) throws SocketException {
		// Before connect, the value is stored for the next connect. After connect, it changes only
		// the read timeout of the current socket, and the stored value stays as it was.
		if (socket == null) {
			this.timeout = timeout;
		} else {
			socket.setSoTimeout(timeout);
		}
	}

	/**
	 * Returns the local address assigned to the client
	 * @return the local address of the socket
	 */
	public final InetAddress getLocalAddress() {
		// Requires a connected socket.
		return socket.getLocalAddress();
	}

}
