/*
 * Copies bytes between a socket and a file or stream. receiveTo drains the socket's input into the
 * given output until end of stream, and sendFile writes a file's bytes to the socket's output.
 * Both copy through a buffer the size of the socket's buffer and close the streams they use.
 * Closing a socket stream also closes the socket, so each pump serves one transfer. An IOException
 * is printed and not rethrown, so callers cannot tell a failed copy from a finished one.
 */
package com.velronia.udpft;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketPump {
	private InputStream input;
	private Socket socket;
	private BufferedOutputStream output;
	private int bufferSize;

	public SocketPump(Socket socket) {
		this.socket = socket;
		input = null;
		output = null;
		bufferSize = 0;
	}

	public void receiveTo(OutputStream outputStream) {
		try {
			input = socket.getInputStream();
			bufferSize = socket.getReceiveBufferSize();
			System.out.println(unnamed.I.d("") + bufferSize);
			output = new BufferedOutputStream(outputStream);

			byte[] buffer = new byte[bufferSize];
			int read = 0;
			int total = 0;
			while ((read = input.read(buffer)) >= 0) {
				output.write(buffer, 0, read);
				total += read;
			}
			output.close();
			input.close();
			System.out.println(unnamed.I.d("") + total + unnamed.I.d(""));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendFile(File file) {
		try {
			// A bufferSize of zero means receiveTo has not run yet, so the send buffer size is
			// read instead.
			if (bufferSize == 0) {
				bufferSize = socket.getSendBufferSize();
				System.out.println(unnamed.I.d("") + bufferSize);
			}
			System.out.println(unnamed.I.d("") + FileUtil.formatBytes(file.length()));

			BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
			BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());

			int c = 0;
			int n = 0;
			byte[] buffer = new byte[bufferSize];
			// Stops when read returns -1 at the end of the file; c counts the bytes sent.
			while ((n = fin.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				c += n;
			}
			out.close();
			fin.close();
			System.out.println(unnamed.I.d("") + c);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
