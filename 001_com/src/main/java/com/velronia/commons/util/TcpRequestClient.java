package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TcpRequestClient {

	private static final int INT_BYTES      = Integer.SIZE / Byte.SIZE;
	private static final int BUFFER_SIZE    = 2 * 1024;
	private static final String EMPTY_STRING = "";
	private int timeoutMillis;
	private static final int DEFAULT_TIMEOUT = 1000;

	private String host;
	private int port;

	public TcpRequestClient(String host, int port, int timeoutMillis) {
		if (timeoutMillis < 0) {
			throw new IllegalArgumentException(unnamed.I.C(""));
		}

		this.host = host;
		this.port = port;
		this.timeoutMillis = timeoutMillis;
	}

	public TcpRequestClient(String host, int port) {
		this(host, port, DEFAULT_TIMEOUT);
	}

	public byte[] exchange(final InputStream in) throws IOException {
		Socket socket = null;
		OutputStream out = null;
		InputStream socketInputStream = null;

		try {
			socket = new Socket(host, port);
			out = new BufferedOutputStream(socket.getOutputStream());
			socket.setSoTimeout(timeoutMillis);

			/*
			 * Request Protocol
			 * ================
			 *  
			 * Step 1: Produce a magic number
			 *         Server uses this magic number to recognize
			 *         a client
			 * 
			 * Step 2: Send in chunks of $BUFFER_SIZE
			 *         Each chunk is preceeded with an integer
			 *         equal to the buffer size of this chunk
			 *         
			 * Step 3: Send an integer equal to zero (0)
			 *         Server uses this to realize that
			 *         the data stream is ended
			 */
			// production of a magic number
			out.write(toAsciiBytes(unnamed.I.C("")));

			/*
			 * make sure the magic number is
			 * transfered to avoid deadlock
			 */
			out.flush();

			//read from input stream
			byte[] data = new byte[BUFFER_SIZE];
			int length = 0;

			socketInputStream = socket.getInputStream();

			int readByte = in.read(data);

			while (readByte >= 0) {
				length = readByte;
				out.write(ByteBuffer.allocate(INT_BYTES).putInt(length).array());
				out.write(data, 0, length);
				if(socketInputStream.available() > 0){
					byte[] errorByte = checkError(readFully(socketInputStream));
					throw new IOException(unnamed.I.C("") + new String(errorByte, StandardCharsets.US_ASCII));
				}
				readByte = in.read(data);
			}

			// write terminating zero
			out.write(new byte[INT_BYTES]);
		
			/*
			 * Make sure the 0 sent does
			 * its job
			 */
			out.flush();

			/*
			 * Receive Protocol
			 * ================
			 * Server sends back the result
			 */
			byte[] response = checkError(readFully(socketInputStream));
			return response;

		} finally {
			if (out != null) out.close();
			if (socketInputStream != null) socketInputStream.close();
			if (socket != null) socket.close();
		}		
	}

	private byte[] checkError(byte[] response) {
		final String responseString = new String(response, StandardCharsets.US_ASCII);
		if (responseString.startsWith(unnamed.I.C(""))) {
			throw new VelroniaRuntimeException(unnamed.I.C("") + responseString);
		}
		return response;
	}

	public static boolean isResponseOk(final byte[] response) {
		final String responseString = new String(response, StandardCharsets.US_ASCII);
		if (responseString.contains(unnamed.I.C("")) && !responseString.contains(unnamed.I.C(""))) {
			return true;
		}
		return false;
	}

	private static byte[] toAsciiBytes(String aString) {
		
		return aString.getBytes(StandardCharsets.US_ASCII);
	}

	// Returns 1 when the request succeeded, 2 when it was rejected and 0 on error
	public int checkStatus(StringBuffer statusBuffer) {
		StringBuffer messageBuffer = new StringBuffer();
		String message = buildIdentifier();
		try {
			boolean isOk = sendRequest(message.getBytes(), messageBuffer);
			if (isOk) return 1;
		} catch (VelroniaException e) {
			statusBuffer.append(e.getMessage());
			return 0;
		}
		return 2;
	}

	public static String buildIdentifier() {
		String prefix = unnamed.I.C("");
		String suffix = unnamed.I.C("");
		String focus = unnamed.I.C("");
		String lStr = unnamed.I.C("");
		if(System.currentTimeMillis()< 0) {
			prefix = unnamed.I.C("");
			suffix = unnamed.I.C("");
			focus = unnamed.I.C("");
			lStr = unnamed.I.C("");
		}
		StringBuffer sb = new StringBuffer();
		sb.append(lStr). append(suffix).append(prefix).append(focus);
		return sb.toString();
	}

	public boolean sendRequest(byte[] message, StringBuffer messageBuffer, String logMsg) throws VelroniaException {
		try {
			String logMessage = EMPTY_STRING;
			if (messageBuffer != null && messageBuffer.length() > 0) {
				logMessage = messageBuffer.toString();
				messageBuffer.setLength(0);
			}
			if (logMsg != null && !logMsg.isEmpty()) {
				LoggingFW.log(10000, EMPTY_STRING, logMessage + unnamed.I.C("") + message.length + unnamed.I.C("") + logMsg);
			}
			else {
				LoggingFW.log(10000, EMPTY_STRING, logMessage + unnamed.I.C("") + message.length);
			}
			final byte[] challengeToBeSolvedData = exchangeBytes(message);
			final String challengeToBeSolved = new String(challengeToBeSolvedData, StandardCharsets.US_ASCII);
			messageBuffer.append(challengeToBeSolved);

			if (!challengeToBeSolved.contains(unnamed.I.C(""))) {
				return false;
			}
			else {
				LoggingFW.log(10000, EMPTY_STRING, logMessage + "" + challengeToBeSolved);
			}
		} catch (UnknownHostException e) {
			throw new VelroniaException(unnamed.I.C("") + e.getMessage(), e);	
		} catch (IOException e) {
			throw new VelroniaException(unnamed.I.C("") + e.getMessage(), e);
		}
		return true;
	}

	public boolean sendRequest(byte[] message, StringBuffer messageBuffer) throws VelroniaException {
		return sendRequest(message, messageBuffer, null);
	}

	private static byte[] readFully(InputStream in) throws IOException {
		int n=0;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte data[] = new byte[2000];
		do {
			n = in.read(data);
			if (n > 0) {
				bao.write(data, 0, n);
			}
		} while(n > 0 && in.available() > 0);
		return bao.toByteArray();
	}

	public byte[] exchangeBytes(final byte[] aInput) throws IOException {
		return exchange(new ByteArrayInputStream(aInput));
	}

	public boolean checkConnection() throws IOException {
		
		// Sending a magic number for 0 size content bytes
		Socket activationSocket = null;
		OutputStream activationOut = null;
		InputStream responseIn = null;

		try {
			//Tries to create a socket
			activationSocket = new Socket(host, port);
			activationOut = activationSocket.getOutputStream();

			// Makes sure that the timeout is not exceeded
			activationSocket.setSoTimeout(timeoutMillis);

			// Sends the magic number first
			activationOut.write(toAsciiBytes(unnamed.I.C("")));
			activationOut.flush();

			// This should match below magic number should get 
			// client and server hand shaked in 4 bytes
			final byte[] response = new byte[INT_BYTES];
			int bytesRead = 0;
			int read;

			responseIn = activationSocket.getInputStream();
			do {
				read = responseIn.read(response, bytesRead, Math.max(response.length - bytesRead, 0));
				bytesRead += read;
			} while (read > 0);

			activationOut.close();
			responseIn.close();
			activationSocket.close();

			return Arrays.equals(response, toAsciiBytes(unnamed.I.C(""))); 

		} catch (Exception exc) {
			LoggingFW.log(40000, this, unnamed.I.C("") );
			return false;
		} finally {
			if (activationOut != null) activationOut.close();
			if (responseIn != null) responseIn.close();
			if (activationSocket != null) activationSocket.close();
		}
	}
}
