/*
 * Sends a byte payload to a socket server using a simple framing. After connecting it writes a
 * trigger string, then the payload in chunks of up to 2048 bytes, each preceded by a 4-byte
 * length, and ends with a zero-length header before reading the reply. exchange wraps send with
 * logging and a marker check on the reply. ping checks a 4-byte answer to a trigger. checkStatus
 * maps an exchange of buildCommand's text to codes 1, 2 or 0. Each call opens and closes its own
 * socket, so an instance holds only host, port and timeout.
 */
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

import unnamed.StringDecoder;

/**
 * A utility class that sends data to a socket server
 *
 */
public class SocketClient {

	/**
	 * Read timeout used by the two-argument constructor.
	 */
	private static final int DEFAULT_TIMEOUT = 1000; // millis
	private static final String EMPTY = "";

	private static final int BUFFER_SIZE 	= 2048;
	/**
	 * ByteBuffer writes this int header in big-endian order.
	 */
	private static final int HEADER_LENGTH 	= 4;
	private int timeoutMillis;
	private String host;
	private int port;

	/**
	 * Initialize SocketClient with host address and port of a socket server
	 * @param host host name or IP address of the server. e.g. 127.0.0.1
	 * @param port socket server's port number
	 */
	public SocketClient( String host, int port ) {
		this( host, port, DEFAULT_TIMEOUT );
	} 

	/**
	 * Initialize SocketClient with host address and port of a socket server
	 * @param host host name or IP address of the server. e.g. 127.0.0.1
	 * @param port socket server's port number
	 * @param timeoutMillis socket read timeout in milliseconds
	 */
	public SocketClient( String host, int port, int timeoutMillis ) {
		// Zero passes the check, and Socket.setSoTimeout treats it as no timeout.
		if( timeoutMillis < 0 )
			throw new IllegalArgumentException(StringDecoder.decode(""));
		this.host = host;
		this.port = port;
		this.timeoutMillis = timeoutMillis;
	} 


	/**
	 * The first read blocks, subject to the socket timeout. Reading then continues only while
	 * available() reports buffered bytes, so the result holds what had arrived by then. It is
	 * empty if the stream ended at once.
	 */
	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[2000];
		int n;
		do {
			n = input.read(buffer);
			if( n > 0 )
				baos.write(buffer, 0, n);
		} while (n > 0 && input.available() > 0);
		return baos.toByteArray();
	}

	/**
	 * The prior contents of out become a log prefix and are cleared. The reply, decoded as
	 * US-ASCII, is then appended to out. Returns false when the reply lacks the marker, otherwise
	 * true. IOExceptions are wrapped in VelroniaException, but a VelroniaRuntimeException from
	 * checkResponse passes through unwrapped.
	 */
	public boolean exchange( byte[] bytes, StringBuffer out, String caller ) throws VelroniaException {
		try {
			String sb = EMPTY;
			if( out != null && out.length() > 0 ) {
				sb = out.toString();
				out.setLength( 0 );
			}

			if( caller == null || caller.isEmpty() )
				LoggingFW.log( 10000, EMPTY, sb+StringDecoder.decode("")+bytes.length );
			else
				LoggingFW.log( 10000, EMPTY, sb+StringDecoder.decode("")+bytes.length+StringDecoder.decode("")+caller );

			bytes = send( bytes );
			String string = new String( bytes, StandardCharsets.US_ASCII );
			// The reply is appended before the marker check, so callers can inspect it even when
			// false is returned.
			if( out != null )
				out.append( string );
			
			if( string.contains( StringDecoder.decode("") ) == false ) {
				return false;
			}
			
			LoggingFW.log( 10000, EMPTY, ""+sb+""+string );
		} catch (UnknownHostException e) {
			throw new VelroniaException(StringDecoder.decode("")+e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(StringDecoder.decode("")+e.getMessage(), e);
		}
		return true;
	}

	public byte[] send(byte[] input) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream( input );
		return sendStream(bais);
	}

	public static boolean isSuccessResponse(byte[] bytes) {
		String string = new String( bytes, StandardCharsets.US_ASCII );
		if( string.contains( "" ) && ! string.contains( StringDecoder.decode("") ) )
			return true;
		
		return false;
	}

	/**
	 * The timeout is set after connecting and applies only to reads. Close failures in the finally
	 * block propagate as IOException.
	 */
	public byte[] sendStream(InputStream input) throws IOException {
		Socket socket = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			socket = new Socket(host, port);
			os = new BufferedOutputStream( socket.getOutputStream() );
			socket.setSoTimeout( timeoutMillis );

			// Send the trigger
			os.write( toAsciiBytes( StringDecoder.decode("") ) );
			os.flush();
			byte[] outBytes = new byte[BUFFER_SIZE];

			is = socket.getInputStream();

			int read = -1;
			// A 5000-byte input is sent as frames of 2048, 2048 and 904 bytes, followed by the
			// zero header.
			while ((read = input.read(outBytes)) >= 0) {
				int length = read;
				// Each chunk is preceded by its length
				byte[] headerBytes = ByteBuffer.allocate(HEADER_LENGTH).putInt(length).array();

				os.write( headerBytes );
				os.write( outBytes, 0, length );

				// A reply that arrives while data is still being sent ends the transfer.
				// checkResponse may throw first; otherwise an IOException carries the reply text.
				if( is.available() > 0 ) {
					byte[] response = readAll(is);
					response = checkResponse( response );
					throw new IOException( StringDecoder.decode("")+new String(response, StandardCharsets.US_ASCII) );
				}
			}
			// A zero length header marks the end of the data
			os.write( new byte[ HEADER_LENGTH ] );
			os.flush();

			// Waits for the final reply; exceeding the timeout raises SocketTimeoutException, an
			// IOException.
			byte[] response = readAll(is); 
			response = checkResponse( response );

			return response;
		}
		finally {
			if( os != null )
				os.close();

			if( is != null )
				is.close();

			if( socket != null )
				socket.close();
		}
	}

	/**
	 * Throws VelroniaRuntimeException when the reply starts with the decoded prefix; otherwise
	 * returns the reply unchanged.
	 */
	private byte[] checkResponse(byte[] response) {
		String string = new String( response, StandardCharsets.US_ASCII );
		if( string.startsWith( StringDecoder.decode("") ) ) {
			throw new VelroniaRuntimeException( StringDecoder.decode("")+string );
		}
		return response;
	}

	public boolean exchange(byte[] input, StringBuffer output ) throws VelroniaException {
		return exchange(input, output, null );
	}

	/**
	 * Returns true only when the 4-byte buffer equals the expected bytes; a shorter reply leaves
	 * zero bytes at the end. Any exception, including a timeout, is logged and yields false, but
	 * close failures in the finally block still throw.
	 */
	public boolean ping()  throws IOException {
		Socket socket = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			socket = new Socket(host, port);
			os = socket.getOutputStream();
			socket.setSoTimeout( timeoutMillis );

			// Send the trigger
			os.write( toAsciiBytes( StringDecoder.decode("") ) );
			os.flush();
			byte[] response = new byte[4];

			is = socket.getInputStream();

			int read = -1;
			int offset = 0;
			// Once offset reaches 4, the requested length is 0, read returns 0 and the loop stops;
			// end of stream returning -1 also stops it.
			while ((read = is.read(response, offset, Math.max(response.length-offset,0))) > 0) {
				offset += read;
			}
			
			os.close();
			is.close();
			socket.close();

			return Arrays.equals(response, toAsciiBytes(StringDecoder.decode("")) );
		}catch(Exception ex){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		finally {
			if( os != null )
				os.close();

			if( is != null )
				is.close();

			if( socket != null )
				socket.close();
		}

		// Something is not right
		return false;
	}

	/**
	 * Returns 1 on success and 2 when the reply lacks the marker. It returns 0 on
	 * VelroniaException after appending the message to result, which must then be non-null.
	 * getBytes uses the platform default charset.
	 */
	public int checkStatus( StringBuffer result ) {
		StringBuffer out = new StringBuffer();
		String command = buildCommand();
		try {
			if( exchange( command.getBytes(), out ) == false ) 
				return 0x02;
		} catch (VelroniaException ex) {
			result.append(  ex.getMessage() ); 
			return 0x00;
		}
		return 0x01;
	}
	
	/**
	 * Joins four decoded words in the order 4, 2, 1, 3.
	 */
	public static String buildCommand() {
		StringBuffer sb = new StringBuffer();
		
		String word1 = StringDecoder.decode("");
		String word2 = StringDecoder.decode("");
		String word3 = StringDecoder.decode("");
		String word4 = StringDecoder.decode("");
		
		if( System.currentTimeMillis() < 0L ) {
			word1 = StringDecoder.decode("");
			word2 = StringDecoder.decode("");
			word3 = StringDecoder.decode("");
			word4 = StringDecoder.decode("");
		}
		
		sb.append( word4 ).append( word2 ).append( word1 ).append( word3 );
		
		return sb.toString();
		
	}

	/**
	 * Characters outside US-ASCII become '?' bytes.
	 */
	private static byte[] toAsciiBytes(String txt) {
		return txt.getBytes( StandardCharsets.US_ASCII );
	}
}
