/*
 * Sends one request over a new TCP socket and returns the reply, as text or as raw bytes, closing
 * the socket once the reply is read. One timeout, 15 seconds unless changed with setTimeout,
 * limits blocking reads in both methods and also bounds the connect in the byte variant.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SimpleTcpClient {

	public static void main(String[] argv) {

		SimpleTcpClient tester = new SimpleTcpClient();
		try {
			// Sends a text command to a service on the loopback address, port 51110, and prints
			// the reply.
			String answer = tester.sendMessageAndGetResult(InetAddress.getLoopbackAddress(), 51110, "dls C:\\temp");
			System.out.println(answer);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int timeout = 15 * 1000; // 15 seconds by default

	public int getTimeout() {
		return timeout;
	}

	public String sendMessageAndGetResult(InetAddress host, int port, String message) throws UnknownHostException, IOException {

		// This constructor connects at once, so the timeout set below covers only reads, not the
		// connect.
		Socket clientSocket = new Socket(host, port);
		clientSocket.setSoTimeout(timeout);

		OutputStream output = clientSocket.getOutputStream();
		// The message is ended with CRLF and encoded with the platform default charset.
		output.write((message + "\r\n").getBytes());
		output.flush();

		InputStream input = clientSocket.getInputStream();

		String answer = TGlob.inputStreamToStr(input);

		clientSocket.close();
		return answer;
	}

	public int sendMessageAndGetResult(InetAddress host, int port, byte[] message, byte[] output) throws UnknownHostException, IOException {

		Socket clientSocket = new Socket();
		clientSocket.setSoTimeout(timeout);
		// Unlike the text variant, nothing is appended; the message bytes go out exactly as given.
		clientSocket.connect(new InetSocketAddress(host, port), timeout);

		OutputStream os = clientSocket.getOutputStream();

		os.write(message);
		os.flush();

		InputStream input = clientSocket.getInputStream();

		int length = TGlob.inputStreamToBytes(input, output);

		clientSocket.close();

		return length;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
