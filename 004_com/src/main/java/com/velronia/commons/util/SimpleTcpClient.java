package com.velronia.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A TCP client with a simple interface
 */
public class SimpleTcpClient {

	private int timeout = 15000;

	/**
	 * This method will connect to the given ipAddress and port, it will write the given request value to server and then
	 * read data into the given buffer and then close the connection.
	 */
	public int exchangeBytes ( InetAddress ipAddress, int port, byte request[], byte response[] ) throws UnknownHostException, IOException {
		Socket targetSocket = new Socket();
		targetSocket.setSoTimeout( timeout );
		targetSocket.connect( new InetSocketAddress( ipAddress, port ), timeout );
		OutputStream os = targetSocket.getOutputStream();
		os.write( request );
		os.flush();

		InputStream is = targetSocket.getInputStream();
		int rval = TGlob.inputStreamToBytes( is, response );
		targetSocket.close();
		return rval;
	}

	public int getTimeout () {
		return timeout;
	}

	public static void main ( String[] args ) {
		SimpleTcpClient client = new SimpleTcpClient();
		try {
			String response = client.exchangeText( InetAddress.getLoopbackAddress(), 51110, unnamed.h.k("") );
			System.out.println( response );
		} catch ( UnknownHostException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will connect to the given ipAddress and port, it will write the given request followed by a line
	 * break to server, read the response as text and then close the connection.
	 */
	public String exchangeText ( InetAddress ipAddress, int port, String request ) throws UnknownHostException, IOException {
		Socket targetSocket = new Socket( ipAddress, port );
		targetSocket.setSoTimeout( timeout );
		OutputStream os = targetSocket.getOutputStream();
		os.write( ( request + "\r\n" ).getBytes() );
		os.flush();

		InputStream is = targetSocket.getInputStream();
		String rval = TGlob.inputStreamToStr( is );
		targetSocket.close();
		return rval;
	}

	public void setTimeout ( int i ) {
		this.timeout = i;
	}
}
