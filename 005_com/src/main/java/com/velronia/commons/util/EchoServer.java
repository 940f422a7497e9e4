/*
 * Listens on a TCP port and writes every line received from a client to standard output, serving
 * one connection at a time. main takes the port from the first argument, or uses 80 when none is
 * given, and passes it to serve, whose accept loop runs until an I/O error, which is logged at
 * level 40000.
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

public class EchoServer {

	public static void main(String[] args) {
		EchoServer es = new EchoServer();
		int port;
		if (args.length < 1) {
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			port = 80;
		} else {
			// A non-numeric argument throws NumberFormatException, which is not caught here.
			port = Integer.parseInt(args[0]);
		}
		es.serve(port);
	}

	private void serve(int port) {
		try {
			ServerSocket s = new ServerSocket(port);
			for (;;) {
				Socket incoming = s.accept();
				InputStream inStream = incoming.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
				String line;
				// Blocks until the client sends a line or closes its stream; the next connection
				// is accepted only after this one ends.
				while ((line = in.readLine()) != null) {
					System.out.println(line);
				}
				inStream.close();
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
}
