/*
 * Provides a blocking TCP server that serves one client at a time, draining each connection into
 * an in-memory buffer through SocketTransfer.receive. It also provides a client call that connects
 * and streams a file with SocketTransfer.sendFile. Errors are printed rather than thrown, so
 * callers get no failure signal.
 */
package com.velronia.udpft;

import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FileTransfer {
	
	public void listen (int port) {
		ServerSocket server=null;
		try {
			server = new ServerSocket (port);
			System.out.println (StringDecoder.decode("")+port+StringDecoder.decode(""));
			// The loop ends only when accept or close throws an IOException, after which the
			// finally block closes the server socket.
			while (true) {
				Socket socket = server.accept(); // Blocks until a client connects
				System.out.println(StringDecoder.decode("")+socket.getInetAddress());
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final SocketTransfer sc = new SocketTransfer (socket);
				// Returns only after the client closes its output, so the next accept waits until
				// this connection is fully read.
				sc.receive (baos);
				socket.close(); // Close the socket (aka DISCONNECT)
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (server != null) {
				try {
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void sendFile (String host, int port, File file) {
		try {
			// Connect to the server
			final Socket socket = new Socket (host, port);
			System.out.println(StringDecoder.decode(""));
			// Send the file!
			new SocketTransfer(socket).sendFile(file);
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
