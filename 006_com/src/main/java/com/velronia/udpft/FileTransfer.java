/*
 * Moves a file over a plain TCP connection. sendFile opens a client socket and passes it to
 * TransferHandler. listen runs a server that hands each accepted socket to TransferHandler to be
 * read into memory.
 */
package com.velronia.udpft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FileTransfer {
	
	public FileTransfer() {
		
	}
	
	public void sendFile( String host, int port, File sendMe ) {
		Socket socket;
		try {
			socket = new Socket(host, port);
			
			System.out.println(unnamed.I.d(""));
			new TransferHandler(socket).sendFile(sendMe);
			
			socket.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void listen( int port ) {
		ServerSocket listenerSocket = null;

		try {
			listenerSocket = new ServerSocket(port);
			System.out.println(unnamed.I.d("")+port+unnamed.I.d(""));

			// The loop has no exit of its own. It ends only when an IOException escapes, and the
			// finally block then closes the listener.
			while ( true ) {
				Socket socket = listenerSocket.accept();
				System.out.println(unnamed.I.d("") + socket.getInetAddress() );
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Each connection is handled to completion before the next accept, and the
				// received bytes are dropped after this iteration.
				new TransferHandler(socket).receiveTo(out);
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// the socket stays null when it could not be opened
			if (listenerSocket != null) {
				try {
					listenerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
