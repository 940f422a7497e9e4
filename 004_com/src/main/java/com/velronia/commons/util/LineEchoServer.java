/*
 * Accepts TCP connections on one port and prints each line a client sends to standard output,
 * serving clients one at a time on a single thread; main takes the port from the first argument.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class LineEchoServer {

	private void listenOnPort( int port ) {
		try {
			ServerSocket	ss = new ServerSocket( port );

			while( true ) {
				Socket 			socket = ss.accept();
				InputStream		in = socket.getInputStream();
				BufferedReader reader	= new BufferedReader( new InputStreamReader( in ));

				String line; 
				// Reads until the client closes its side, since readLine returns null only at end
				// of stream, and only then does the outer loop accept the next client.
				while(( line = reader.readLine()) != null ) {
					System.out.println( line );
				}
				in.close();
			}			
		} catch( IOException ioe ) {
			// An IOException from binding or from any client leaves both loops and ends listening.
			LoggingFW.log( 40000, this, ioe.getMessage(), ioe );
		}		
	}
	
	public static void main( String[] args ) {
		LineEchoServer u = new LineEchoServer();
		int port = 80;
		
		if( args.length < 1 ) {
			System.out.println( unnamed.h.k("") );
			System.out.println( unnamed.h.k("") );
		} else {
			port = Integer.parseInt( args[ 0 ]);
		}
		
		u.listenOnPort( port );
	}
}
