/*
 * Serves one client connection for the rules registry. It reads a request made of four fixed-width
 * numeric header fields and a payload, hands the payload to the rule set for the request type, and
 * writes back a fixed-width response. run drives the sequence readRequest, processRequest,
 * writeResponse and then closes the socket. Response code 202 means the rule set returned true,
 * 201 means false, and 301 means the request could not be read.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.RulesRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import unnamed.StringDecoder;

public final class SocketHandler implements Runnable {

	/**
	 * Width in bytes of every numeric field, both when read with readFully and when written with
	 * TGlob.intToStr.
	 */
	private static final int HEADER_LENGTH = 10 ;
	
	private Socket socket ;
	private DataInputStream input ;
	private DataOutputStream output ;
	/**
	 * Holds the parsed header fields and the decoded payload for one request.
	 */
	private static class SocketRequest {
		private int requestType ;
		private int sessionId ;
		private int sequence ;
		private String payload ;
		private boolean flag ;
	}

	/**
	 * Handles a socket request.
	 * 
	 * @param socket
	 */
	public SocketHandler ( Socket socket ) {
		// If a stream cannot be obtained, the error is logged and the stream fields stay null; the
		// constructor does not throw.
		try {
			this.socket = socket ;
			this.input = new DataInputStream ( new BufferedInputStream ( socket.getInputStream ( ) ) ) ;
			this.output = new DataOutputStream ( new BufferedOutputStream ( socket.getOutputStream ( ) ) ) ;
		} catch ( IOException ex ) {
			LoggingFW.log ( 40000, this, ex.getMessage ( ), ex ) ;
		}
	}
	
	public void run ( ) {
		try {
			LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append ( socket.getInetAddress().getCanonicalHostName() ).append ( StringDecoder.decode("") ).append ( socket.getPort()).append( StringDecoder.decode("") ).toString() ) ;
			SocketRequest request = new SocketRequest ( ) ;
			// This local named output shadows the field, so the socket stream is reached as
			// this.output below.
			StringBuffer output = new StringBuffer ( 64 ) ;
			StringBuffer body = new StringBuffer ( 512 ) ;
			int response ; 
			// A read failure does not end the exchange: the client still gets a 301 response.
			if ( readRequest ( request ) ) { // If successfully read ... process ...
				if ( processRequest ( request, output, body ) ) {
					response = 202 ;
				} else {
					response = 201 ;
				}
			} 
			// If reading failed ...  Send general failure
			else {
				response = 301 ;	
			}
			LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append ( response ).append ( StringDecoder.decode("") ).toString() ) ;
			writeResponse ( response, output, body ) ; 
			// The socket stream is buffered, so without this flush the response could stay unsent
			// when the socket closes.
			this.output.flush ( ) ;
		} catch ( IOException ex ) {
			LoggingFW.log ( 30000, this, ex.getMessage ( ), ex ) ;
		} catch ( Exception ex ) {
			LoggingFW.log ( 30000, this, ex.getMessage ( ), ex ) ;
		} finally {
			try {
				// Input and output are shut down before close only while the socket is still open;
				// this also covers exits through the catch blocks.
				if ( !socket.isClosed() ) { 
					LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append ( socket.getPort()).toString() ) ;
					socket.shutdownInput ( ) ;
					socket.shutdownOutput ( ) ;
					socket.close ( ) ;
				}
			} catch ( IOException ex ) {
				LoggingFW.log ( 40000, this, ex.getMessage ( ) ) ;
			}
		}
	}

	private void writeResponse ( int response, StringBuffer output, StringBuffer body ) throws IOException {
		StringBuffer buffer = new StringBuffer ( 512 ) ;
		// These need to be BYTE based lengths as the other side uses readFully ... 
		// which means each cell will have number of bytes 
		byte [] bytesOutput = output.toString().getBytes() ;
		byte [] bytesBody = body.toString().getBytes() ;
		
		if ( LoggingFW.isDebugEnabled ( this ) ) {
			if ( bytesOutput.length != output.length() ) {
				LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append ( output.length()).append ( StringDecoder.decode("") ).append ( bytesOutput.length ).toString() ) ;
			} else {
				LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append ( output.length()).toString() ) ;
			}
		}
		
		// Layout is response code, two zero fields, output length, output text, body length, body
		// text; for output "OK" and an empty body the fields are the code, 0, 0, 2, OK, 0.
		buffer.append ( TGlob.intToStr ( response, HEADER_LENGTH ) ) ; // First header is response
		buffer.append ( TGlob.intToStr ( 0 , HEADER_LENGTH ) ) ;
		buffer.append ( TGlob.intToStr ( 0, HEADER_LENGTH ) ) ;
		buffer.append ( TGlob.intToStr ( bytesOutput.length, HEADER_LENGTH ) ) ;
		
		buffer.append ( output.toString() ) ;
		
		buffer.append ( TGlob.intToStr ( bytesBody.length, HEADER_LENGTH ) ) ;
	    buffer.append ( body.toString() ) ;

	    if ( LoggingFW.isDebugEnabled ( this ) ) {
   	 		LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append ( buffer.toString() ).append ( StringDecoder.decode("") ).append ( buffer.length() )  .toString() ) ;
	    }

   	    this.output.writeBytes ( buffer.toString() ) ;	
	}

	/**
	 * Passes the request payload to the folder paths of the request type.
	 * 
	 * @param socketRequest
	 * @param output
	 * @param body
	 * @return
	 */
	public boolean processRequest ( SocketRequest socketRequest, StringBuffer output, StringBuffer body ) {
		// The boolean result decides between 202 and 201 in run, and whatever filterSubject writes
		// into output and body is sent back.
		return RulesRegistry.getInstance().getRuleSet ( socketRequest.requestType ).filterSubject ( socketRequest.payload, output, body ) ;
	}

	public boolean readRequest ( SocketRequest socketRequest ) {
		
		try {
			byte bytType[] = new byte [ HEADER_LENGTH ] ;
			byte bytSessionId[] = new byte [ HEADER_LENGTH ] ;
			byte bytSequence [] = new byte [ HEADER_LENGTH ] ;
			byte bytPayloadSize [] = new byte [ HEADER_LENGTH ] ;
			// readFully blocks until all ten bytes of each field arrive and throws EOFException if
			// the stream ends first, which becomes a false return.
			input.readFully ( bytType ) ;
			input.readFully ( bytSessionId ) ;
			input.readFully ( bytSequence ) ;
			input.readFully ( bytPayloadSize ) ;
			
			socketRequest.requestType = TGlob.strToInt ( new String ( bytType )) ;
			socketRequest.sessionId = TGlob.strToInt ( new String ( bytSessionId )) ;
			socketRequest.sequence = TGlob.strToInt ( new String ( bytSequence )) ;
			
			int payloadSize = TGlob.strToInt ( new String ( bytPayloadSize )) ;
			LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append ( this.socket.getPort()).append ( StringDecoder.decode("") ).append ( payloadSize).toString() ) ;
			
			// A negative size becomes an IOException, so this method returns false and the client
			// gets 301.
			if ( payloadSize < 0 ) {
				throw new IOException ( "Invalid payload size " + payloadSize ) ;
			}
			byte [] payload = readPayload ( payloadSize ) ;
			
			// Payload bytes are decoded with the platform default charset.
			socketRequest.payload = new String ( payload ) ;
			
			return true ;
		} catch ( IOException ex ) {
			LoggingFW.log ( 40000, this, ex.getMessage ( ), ex ) ;
			return false ;
		}
	}

	private byte [] readPayload ( int size ) throws IOException {
		byte [] chunk = new byte [ 8192 ] ;
		// Initial capacity is capped at one chunk so a large declared size is not allocated up
		// front; a size of 0 skips the loop and returns an empty array.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream ( Math.min ( size, chunk.length ) ) ;
		int remaining = size ;
		while ( remaining > 0 ) {
			// A read may return fewer bytes than asked for; for a size of 20000, full reads take
			// 8192, 8192 and then 3616 bytes.
			int read = input.read ( chunk, 0, Math.min ( chunk.length, remaining ) ) ;
			// If the stream ends before the declared size is reached, EOFException is thrown,
			// which readRequest turns into false.
			if ( read < 0 ) {
				throw new EOFException ( ) ;
			}
			buffer.write ( chunk, 0, read ) ;
			remaining -= read ;
		}
		return buffer.toByteArray ( ) ;
	}

}
