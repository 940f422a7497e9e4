package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * <p>
 * This a "wrapper" class for {@link DatagramSocket}.
 * </p>
 * <p>
 * The class can be used as a simple datagram socket, however its main purpose
 * is to encapsulate common behavior of datagram socket applications, thus
 * making it easier to implement applications based on the UDP protocol. To make
 * use of this functionality you need to subclass <code>DatagramSocketWrapper</code>
 * .
 * </p>
 * <p>
 * Class <code>DatagramSocketWrapper</code> uses an underlying
 * {@link DatagramSocket} instance to perform all socket operations except
 * sending and receiving datagram packets, which is done by subclasses.
 * </p>
 * <p>
 * To send a datagram packet use the <code>send()</code> method of the
 * underlying socket: <br>
 * <code>socket.send(packet);</code> <br>
 * </p>
 * <p>
 * To receive a datagram packet from the underlying socket use: <br>
 * <code>socket.receive(packet);</code> <br>
 * </p>
 * 
 */
public abstract class DatagramSocketWrapper {
	/** <code>true</code> if the socket is open */
	protected boolean open;
	/** Default socket factory used for creating datagram sockets */
	private static final DatagramSocketFactory DEFAULT_FACTORY = new DefaultDatagramSocketFactory();
	/** A factory used to create this datagram socket instance */
	protected DatagramSocketFactory factory;

	/** The datagram socket */
	protected DatagramSocket socket = null;
	/** The receive timeout applied to sockets when they are opened */
	protected int timeout = 0;

	/**
	 * Called to get the socket receive timeout
	 * 
	 * @return the socket timeout value
	 * @exception SocketException
	 *                if an I/O error occurs
	 */
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	/**
	 * This opens a new datagram socket on a specified port and local address.
	 * 
	 * @param port
	 *            a specified port
	 * @param laddr
	 *            a local address
	 * @exception SocketException
	 *                if an I/O error occurs
	 * @see #openDefault
	 * @see #openPort
	 */
	public void open(final int port, final InetAddress laddr) throws SocketException {
		socket = factory.createDatagramSocket(port, laddr);
		socket.setSoTimeout(timeout);
		open = true;
	}

	/**
	 * Called to set the socket's receiving timeout
	 * 
	 * @param timeout
	 *            the timeout value
	 * @exception SocketException
	 *                if an I/O error occurs
	 */
	public void setSoTimeout(final int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	/**
	 * @return <code>true</code> if the socket is open.
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * @return the timeout applied to sockets when they are opened
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Creates a closed wrapper that uses the default factory.
	 */
	public DatagramSocketWrapper() {
		this.open = false;
		this.factory = DEFAULT_FACTORY;
	}

	/**
	 * Closes the socket.
	 */
	public void close() {
		socket.close();
		socket = null;
		open = false;
	}

	/**
	 * Get the local address this socket is bound to.
	 * 
	 * @return the local address of this socket
	 */
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	/**
	 * This opens a new datagram socket on an anonymous port.
	 * 
	 * @throws SocketException
	 *             if an I/O error occurs
	 * @see #open
	 * @see #openPort
	 */
	public void openDefault() throws SocketException {
		socket = factory.createDatagramSocket();
		socket.setSoTimeout(timeout);
		open = true;
	}

	/**
	 * Set a custom factory to create this datagram socket.
	 * 
	 * @param factory
	 *            The factory of null to revert to default implementation
	 */
	public void setFactory(final DatagramSocketFactory factory) {
		if (factory == null) {
			this.factory = DEFAULT_FACTORY;
		} else {
			this.factory = factory;
		}
	}

	/**
	 * Returns the number of the local port to which the underlying socket is
	 * bound.
	 * 
	 * @return the local port number
	 */
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	/**
	 * Sets the receive timeout applied to sockets opened afterwards
	 * 
	 * @param timeout
	 */
	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	/**
	 * This opens a new datagram socket on a specified port.
	 * 
	 * @param port
	 *            a specified port
	 * @exception SocketException
	 *                if an I/O error occurs
	 * @see #open
	 * @see #openDefault
	 */
	public void openPort(final int port) throws SocketException {
		socket = factory.createDatagramSocket(port);
		socket.setSoTimeout(timeout);
		open = true;
	}

}
