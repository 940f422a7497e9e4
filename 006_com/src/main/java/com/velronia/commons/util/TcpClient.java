package com.velronia.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpClient {
	
	private int timeout = 15000;
	
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Sends a single line terminated by CRLF and returns the response read from the socket.
	 */
	public String sendLine(InetAddress addr, int port, String line) throws UnknownHostException, IOException {
		Socket sock = new Socket(addr, port);
		sock.setSoTimeout(timeout);
		OutputStream os = sock.getOutputStream();
		line += "\r\n";
		os.write(line.getBytes());
		os.flush();
		InputStream is = sock.getInputStream();
		String response = FileUtil.readAll(is);
		sock.close();
		return response;
	}
	
	public void setTimeout(int t) {
		this.timeout = t;
	}
	
	/**
	 * Writes the input bytes and reads the response into the output buffer.
	 * 
	 * @return the value returned by the read into the output buffer
	 */
	public int exchangeBytes(InetAddress addr, int port, byte[] input, byte[] output) throws UnknownHostException, IOException {
		Socket sock = new Socket();
		sock.setSoTimeout(timeout);
		sock.connect(new InetSocketAddress(addr, port), timeout);
		OutputStream os = sock.getOutputStream();
		os.write(input);
		os.flush();
		InputStream is = sock.getInputStream();
		int len = FileUtil.readInto(is, output);
		sock.close();
		return len;
	}
	
	public static void main(String[] a) {
		TcpClient client = new TcpClient();
		try {
			String resp = client.sendLine(InetAddress.getLoopbackAddress(), 51110, unnamed.StringDecoder.decode(""));
			System.out.println(resp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
