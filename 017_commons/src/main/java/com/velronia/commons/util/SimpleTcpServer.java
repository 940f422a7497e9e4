package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
* This is a simple TCP Server. The server is setup to simply dump requests
* to the screen. 
* 
*/
public class SimpleTcpServer {
	public static void main(String args[]) {
		SimpleTcpServer simpleServer = new SimpleTcpServer();
		int port;

		if (args.length < 1) {
			System.out.println("USAGE: SimpleTcpServer <port>");
			System.out.println("Port 80 will be used.");
			port = 80;
		} else
			port = Integer.parseInt(args[0]);
		simpleServer.startServer(port);
	}

	private void startServer(int port) {
		ServerSocket server;
		Socket client;
		BufferedReader netIn;

		// InputStreamReader converts stream to a String
		// BufferedReadered reads the string from a stream
		try {
			server = new ServerSocket(port);
			while (true) {
				// Only one client is served at a time. The next accept waits until this client
				// closes its side and readLine returns null.
				client = server.accept();

				InputStream in = client.getInputStream();
				netIn = new BufferedReader(new InputStreamReader(in));

				while (true) {
					String line = netIn.readLine(); // reads lines or until
											// it finds \n
					if (line == null)
						break;
					System.out.println(line);
				}
				// Closing the socket's input stream also closes the socket.
				in.close();

			}

		} catch (IOException ex) {
			// Any IOException, including a failure to bind the port, ends the server.
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}
}
