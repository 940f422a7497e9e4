/*
 * Sends one text line to a TCP port and returns the reply text. main sends a fixed line to port
 * 51110 on the loopback address and prints the answer.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import unnamed.StringTable;

public class SocketClient {
	private int timeoutMillis=15000;
	public int getTimeout() {
		return timeoutMillis;
	}
	public void setTimeout(int timeout) {
		this.timeoutMillis = timeout;
	}
	public static void main(String[] args) {
		SocketClient socketClient = new SocketClient();
		try {
			String response = socketClient.sendLine(InetAddress.getLoopbackAddress(), 51110, StringTable.decode(""));
			System.out.println(response);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public String sendLine(InetAddress loopbackAddress, int port, String line) throws UnknownHostException, IOException {
		Socket socket = new Socket(loopbackAddress, port);
		// Socket.setSoTimeout takes milliseconds, 15000 by default, and limits how long each
		// blocking read of the reply may wait.
		socket.setSoTimeout(timeoutMillis);
		OutputStream os = socket.getOutputStream();
		// CRLF ends the line. getBytes uses the platform default charset, not a fixed one.
		line = line + "\r\n"; 
		os.write(line.getBytes());
		os.flush();
		
		InputStream is = socket.getInputStream();
		String response = FileUtil.readAll(is);
		socket.close();
		return response;
	}

}
