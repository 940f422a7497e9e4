/*
 * Handles one client login over a socket: it reads a length-prefixed payload, takes the whole
 * payload as the user name, asks a rule set whether that name passes, and replies with one status
 * byte and a UTF string before closing the socket. The constructor opens buffered data streams
 * that run, readCredentials and readPayload all share. run calls readCredentials first and
 * checkCredentials only after a successful read.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.RulesRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import unnamed.StringDecoder;

public final class LoginHandler implements Runnable {
	/**
	 * Filled by readCredentials and read by checkCredentials within a single run.
	 */
	private static final class Credentials {
		private int authState; // selects the rule set used to check the credentials
		private String userName;
	}
	
	private Socket socket;

	private DataOutputStream output;
	private DataInputStream input;

	/**
	 * The output stream is buffered, so nothing reaches the client until run flushes it.
	 */
	public LoginHandler(Socket socket) {
		try {
			this.socket = socket;
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}
	}

	@Override
	public void run() {
		try {
			
			LoggingFW.log(10000, this, StringDecoder.decode("") 
					+ socket.getInetAddress().getCanonicalHostName() + StringDecoder.decode("") + socket.getPort()
					+ StringDecoder.decode(""));
			
		    // Read the request
			Credentials credentials = new Credentials();
			// This is false when the length prefix or the payload cannot be read, and then the
			// rule set is never consulted.
			boolean isDataReceived = readCredentials(credentials);
			
			boolean isLoggedIn;
			byte result = 0;
			// A successful read yields 101 if the rule set accepts and 2 if it rejects; a failed
			// read yields 103.
			if (isDataReceived) {
				isLoggedIn = checkCredentials(credentials);
				if (!isLoggedIn) {
					result = 2;
					LoggingFW.log(10000, this, StringDecoder.decode("") + socket.getPort());
				} else {
					result = 101;
					LoggingFW.log(10000, this, StringDecoder.decode("") + socket.getPort());
				}
			} else {
				result = 103;
				LoggingFW.log(10000, this, StringDecoder.decode("") + socket.getPort());
			}
			
			// The reply is one byte followed by writeUTF's two-byte length and modified UTF-8
			// text.
			output.writeByte(result);
			output.writeUTF(StringDecoder.decode(""));
			output.flush();			
			
		} catch (IOException ioe) {
			LoggingFW.log(30000, this, ioe.getMessage(), ioe);
		} catch (Exception e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
		} finally {
			// The socket is closed on every path; the isClosed check skips shutdown of an already
			// closed socket, and IOExceptions here are only logged.
			try {
				if (!socket.isClosed()) {
					LoggingFW.log(10000, this, StringDecoder.decode("") + socket.getPort());
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
				}
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, ioe.getMessage());
			}
		}
	}

	public boolean readCredentials(Credentials credentials) {
		try {
			// readInt takes four big-endian bytes, so 00 00 00 05 gives a length of 5.
			int byteLength = input.readInt();
			LoggingFW.log(10000, this, StringDecoder.decode("") + socket.getPort() + StringDecoder.decode("") + byteLength);

			// Read the payload
			{
				byte[] credentialsJson = readPayload(byteLength);
				// The payload is decoded with the platform default charset, and authState is
				// always 1, so rule set 1 checks every login.
				credentials.userName = new String(credentialsJson);
				credentials.authState = 1;
			}
			
			return true;
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return false;
		}
		
	}

	private byte[] readPayload(int byteLength) throws IOException {
		// A negative length is rejected, while zero returns an empty array without reading.
		if (byteLength < 0) {
			throw new IOException("Invalid payload length: " + byteLength);
		}
		// The buffer grows with the bytes that actually arrive rather than with the declared
		// length; 20000 is read as up to 8192, 8192 and 3616 bytes, or more loops if read returns
		// fewer.
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(byteLength, chunk.length));
		int remaining = byteLength;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}


	public boolean checkCredentials(Credentials credentials) {

		// The two StringBuffers are thrown away, so only the boolean result is used.
		return RulesRegistry.getInstance().getRuleSet(credentials.authState)
				.filterSubject(credentials.userName, new StringBuffer(), new StringBuffer());
	}

}
