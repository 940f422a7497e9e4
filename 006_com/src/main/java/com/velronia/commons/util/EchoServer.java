/*
 * Listens on a TCP port and prints every text line it receives to standard output, handling one
 * connection at a time. main takes the port from the first argument, or prints two messages and
 * uses port 80 when none is given.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

/**
 * Listens to a port and write whatever it gets on console
 * Use for testing simple programs.
 */
public class EchoServer {

	
	private void serve(int port) {
		
		try {
			ServerSocket serverSocket = new ServerSocket(port);
			// Only an IOException ends this loop; it is logged and serve returns.
			while (true) {
				Socket socket = serverSocket.accept();

				InputStream in = socket.getInputStream();
				String s;
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				// Lines are printed until the client closes its side of the connection.
				while ((s = br.readLine()) !=null) {
					System.out.println(s);
				}
				in.close();
			}
			
		} catch  (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	
	public static void main(String[] args) {
		
		EchoServer me = new EchoServer();
		int port = 0;
		
		if (args.length < 1) {
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			port = 80;
		} else {
			// A non-numeric argument makes parseInt throw NumberFormatException before serve is
			// called.
			port = Integer.parseInt(args[0]);
		}
		me.serve(port);
	}

}
