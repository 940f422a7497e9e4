package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * ProtocolClient provides utility methods helpful in implementing a simple
 * request/response protocol.
 */
public class ProtocolClient {

	private String host;
	private int port;
	private int timeout;

	private static final String EMPTY_STRING = "";

	/**
	 * The default timeout in milliseconds, 1000.
	 */
	private static final int DEFAULT_TIMEOUT = 1000;

	private static final int LENGTH_PREFIX_SIZE = 4;

	/**
	 * The size in bytes to use when reading the request stream.
	 */
	private static final int BUFFER_SIZE = 1024 * 2;

	/**
	 * This will construct a ProtocolClient instance that connects to host:port.
	 * 
	 * @param host
	 *        the host that will be connected to when testConnection or query are invoked
	 * @param port
	 *        the port the host will be listening on
	 */
	public ProtocolClient ( String host, int port ) {
		this( host, port, DEFAULT_TIMEOUT );
	}

	/**
	 * This will construct a ProtocolClient instance that connects to host:port
	 *
	 * @param host
	 *        the host to connect to when testConnection or query are invoked
	 * @param port
	 *        the port the host is listening to
	 * @param timeout
	 *        the socket read timeout in milliseconds
	 */
	public ProtocolClient ( String host, int port, int timeout ) {
		if ( timeout < 0 ) {
			throw new IllegalArgumentException( unnamed.h.k("") );
		}
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	/**
	 * Returns true if the host answers the probe with the expected bytes, and false otherwise.
	 * 
	 * @throws IOException
	 */
	public boolean testConnection() throws IOException {
		Socket socket = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			socket = new Socket( this.host, this.port );

			os = socket.getOutputStream();
			socket.setSoTimeout( this.timeout );

			os.write( toAsciiBytes( unnamed.h.k("") ) );
			os.flush();

			byte receivedBytes[] = new byte[LENGTH_PREFIX_SIZE];

			/* wait for response data */
			is = socket.getInputStream();
			int i = 0, bytesRead = 0;
			while ( ( bytesRead = is.read( receivedBytes, i, Math.max( receivedBytes.length - i, 0 ) ) ) > 0 ) {
				i += bytesRead;
			}
			os.close();
			is.close();
			socket.close();

			return ( Arrays.equals( receivedBytes, toAsciiBytes( unnamed.h.k("") ) ) );
		} catch ( Exception e ) {
			LoggingFW.log( 40000, this, unnamed.h.k("") );
		} finally {
			if ( os != null ) {
				os.close();
			}
			if ( is != null ) {
				is.close();
			}
			if ( socket != null ) {
				socket.close();
			}
		}
		return false;
	}

	/** Return the given String as an array of bytes using the US_ASCII character set */
	private static byte[] toAsciiBytes ( String s ) {
		return s.getBytes( StandardCharsets.US_ASCII );
	}

	/** Return xs without modification unless it starts with the marker, in which case throw a
	 * VelroniaRuntimeException carrying its text */
	private byte[] throwIfError ( byte xs[] ) {
		String str = new String( xs, StandardCharsets.US_ASCII );
		if ( str.startsWith( unnamed.h.k("") ) ) {
			throw new VelroniaRuntimeException( unnamed.h.k("") + str );
		} else {
			return xs;
		}
	}

	/**
	 * Return the bytes read from the given inputStream as an array of bytes
	 */
	private static byte[] readAll ( InputStream inputStream ) throws IOException {
		byte buffer[] = new byte[2000];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readCount = 0;
		do {
			readCount = inputStream.read( buffer );
			baos.write( buffer, 0, readCount );
		} while ( ( readCount > 0 ) && ( inputStream.available() > 0 ) );
		return baos.toByteArray();
	}

	/**
	 * Sends the given request bytes and returns the response.
	 * 
	 * @throws IOException
	 */
	public byte[] exchange ( byte requestBytes[] ) throws IOException {
		return exchange( new ByteArrayInputStream( requestBytes ) );
	}

	/**
	 * Reads the request from the given inputStream, sends it in length-prefixed chunks and returns the response
	 * as an array of bytes.
	 */
	public byte[] exchange ( InputStream largeRequest ) throws IOException {
		Socket socket = null;
		OutputStream os = null;
		InputStream is = null;

		try {
			socket = new Socket( host, port );
			os = new BufferedOutputStream( socket.getOutputStream() );
			socket.setSoTimeout( timeout );

			os.write( toAsciiBytes( unnamed.h.k("") ) );
			os.flush();

			int readCount;
			byte buffer[] = new byte[BUFFER_SIZE];

			/* read request data and write to output stream */
			is = socket.getInputStream();
			readCount = largeRequest.read( buffer );
			while ( readCount >= 0 ) {
				// Write 4 bytes containing the size of data to read
				os.write( ByteBuffer.allocate( LENGTH_PREFIX_SIZE ).putInt( readCount ).array() );
				// Write the actual data in the buffer
				os.write( buffer, 0, readCount );

				if ( is.available() > 0 ) {
					// This is an error condition
					byte errorMsg[] = throwIfError( readAll( is ) );
					throw new IOException( unnamed.h.k("") + new String( errorMsg, StandardCharsets.US_ASCII ) );
				}
				readCount = largeRequest.read( buffer );
			}

			// Write 4 zeros
			os.write( new byte[LENGTH_PREFIX_SIZE] );

			os.flush();

			/* wait for response data */
			return throwIfError( readAll( is ) );
		} finally {
			if ( os != null ) {
				os.close();
			}
			if ( is != null ) {
				is.close();
			}
			if ( socket != null ) {
				socket.close();
			}
		}
	}

	/** Checks the response text for the expected markers */
	public static boolean isOkResponse ( byte rba[] ) {
		String rs = new String( rba, StandardCharsets.US_ASCII );
		return rs.contains( unnamed.h.k("") ) && ( !rs.contains( unnamed.h.k("") ) );
	}

	/** Builds the identifier sent by checkStatus */
	public static String buildIdentifier() {

		String s1 = unnamed.h.k("");
		String s2 = unnamed.h.k("");
		String s3 = unnamed.h.k("");
		String s4 = unnamed.h.k("");

		if ( System.currentTimeMillis() < 0 ) {
			s1 = unnamed.h.k("");
			s2 = unnamed.h.k("");
			s3 = unnamed.h.k("");
			s4 = unnamed.h.k("");
		}

		StringBuffer sb = new StringBuffer();
		sb.append( s4 ).append( s2 ).append( s1 ).append( s3 );

		return sb.toString();
	}

	/**
	 * Sends the request and appends the response to the given buffer.
	 * 
	 * @throws VelroniaException
	 *         if the host is unknown or an I/O error occurs
	 */
	public boolean query ( byte[] request, StringBuffer response, String id ) throws VelroniaException {
		try {
			String prevResponse = "";
			if ( response != null && response.length() > 0 ) {
				prevResponse = response.toString();
				response.setLength( 0 );
			}
			String logString;
			if ( id == null || id.isEmpty() ) {
				logString = EMPTY_STRING + prevResponse + unnamed.h.k("") + request.length;
			} else {
				logString = EMPTY_STRING + prevResponse + unnamed.h.k("") + request.length + unnamed.h.k("") + id;
			}
			LoggingFW.log( 10000, EMPTY_STRING, logString );

			String responseString = new String( exchange( request ), StandardCharsets.US_ASCII );
			response.append( responseString );

			if ( !responseString.contains( unnamed.h.k("") ) ) {
				return ( false );
			}

			logString = EMPTY_STRING + prevResponse + EMPTY_STRING + responseString;
			LoggingFW.log( 10000, EMPTY_STRING, logString );
			return true;
		} catch ( UnknownHostException e ) {
			throw new VelroniaException( unnamed.h.k("") + e.getMessage(), e );
		} catch ( IOException e ) {
			throw new VelroniaException( unnamed.h.k("") + e.getMessage(), e );
		}

	}

	/**
	 * Query without a request id
	 */
	public boolean query ( byte[] request, StringBuffer response ) throws VelroniaException {
		return query( request, response, null );
	}

	/**
	 * Sends the identifier built by buildIdentifier and returns 1 on success, 2 when the response is not
	 * accepted and 0 when an error occurs; the error message is then appended to the given buffer.
	 */
	public int checkStatus ( StringBuffer sb ) {

		StringBuffer status = new StringBuffer();
		String ident = buildIdentifier();

		try {
			if ( !query( ident.getBytes(), status ) ) {
				return ( 2 );
			}
		} catch ( VelroniaException e ) {
			sb.append( e.getMessage() );
			return ( 0 );
		}
		return 1;
	}
}
