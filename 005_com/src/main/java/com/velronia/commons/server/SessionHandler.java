/*
 * Serves one socket with a short exchange on its own thread. It reads a four-byte length header
 * and checks it against maxPacketLength, then writes the current time in milliseconds as decimal
 * text. Header problems throw VelroniaException, which handleSession logs. Every path ends in
 * closeStreams in the finally block.
 */
package com.velronia.commons.server;

import com.velronia.commons.callbacks.Action;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * This class is the base class for common TCP/IP socket based client-server
 * communication. It conforms to the Action interface so that it may be
 * scheduled by ServerListener.
 * 
 * The packet header is the integer length of the payload that follows. If the
 * packet length is not positive or greater than maxPacketLength, the
 * communication is broken and the socket closed.
 *
 */
public class SessionHandler implements Action {

	/**
	 * With this value of 1, the check in readHeader accepts only a header length of exactly 1.
	 */
	protected int maxPacketLength = 1;
	protected Socket socket;
	protected int packetLength;
	protected boolean closed;
	protected InetAddress remoteAddress;

	protected void closeStreams(BufferedInputStream in, OutputStream out) {
		try {
			closed = true;

			if (in != null)
				in.close();

			if (out != null)
				out.close();

			if (socket != null) {
				socket.close();
				socket = null;
			}

		} catch (Exception e) {
			socket = null;
		} finally {
			socket = null;
		}
	}

	/**
	 * Error code attached to every VelroniaException thrown by readHeader.
	 */
	public static final int ERROR_CODE = 1001;

	protected void handleSession() {

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			// The cast expects an InetSocketAddress, and the timeout is 2 * 15 * 1000 = 30000 ms.
			remoteAddress = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress();
			socket.setSoTimeout(2 * 15 * 1000);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream(), 255);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			closeStreams(null, null);
			return;
		}

		try {
			readHeader(in);
			writeTimestamp(in, out);
			out.flush();
			closeStreams(in, out);
		} catch (SocketTimeoutException e) {
			// A read that outlasts the 30-second timeout lands here and is logged with the
			// client's address.
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + remoteAddress.getHostAddress());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			closeStreams(in, out);
		}
	}

	protected void writeTimestamp(BufferedInputStream in, BufferedOutputStream out) throws IOException {
		// Sends only the decimal digits, with no terminator or length header.
		out.write(String.valueOf(System.currentTimeMillis()).getBytes());
	}

	public SessionHandler(Socket client) {
		socket = client;
		closed = false;
	}

	@Override
	public void run2() {
		Runnable runnable = new Runnable() {
			public void run() {
				handleSession();
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * A single read call must deliver all four bytes. Any shorter count, including -1 at end of
	 * stream, fails. A length outside 1..maxPacketLength also fails, so zero and negative values
	 * are rejected.
	 */
	protected void readHeader(BufferedInputStream in) throws IOException, VelroniaException {
		byte[] header = new byte[4];
		int bytesRead = in.read(header, 0, header.length);
		if (bytesRead != header.length) {
			throw new VelroniaException(StringDecoder.xorDecode("") + bytesRead, ERROR_CODE);
		}
		packetLength = ByteConverter.bytesToInt(header);
		if (packetLength <= 0 || packetLength > maxPacketLength) {
			throw new VelroniaException(StringDecoder.xorDecode("") + packetLength, ERROR_CODE);
		}
	}
}
