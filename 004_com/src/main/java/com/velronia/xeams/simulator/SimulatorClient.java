/*
 * Sends one request to the simulator over a new socket for each call: a text header of numbers
 * written in radix 10, followed by the subject. It then reads a response of fixed 10-byte numeric
 * fields, an optional category and an optional extract. The category and extract are appended to
 * the caller's buffers. The return code decides the result, and any I/O failure is rethrown as a
 * VelroniaException.
 */
package com.velronia.xeams.simulator;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import unnamed.StringDecoder;

/**
 * Sends a request to the simulator over a socket and reads its response.
 * The port defaults to 4949.
 */
public class SimulatorClient {

	public static String host = System.getProperty( "", "");
	public static int port;
	
	
	static {
		try{
			// A port property that cannot be parsed falls back to 4949.
			port = Integer.parseInt(System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")));
		}catch( NumberFormatException nfe){
			port = 4949;
		}
	}
	
	/**
	 * The socket and streams are fields that each sendRequest call replaces, so they always hold
	 * the connection of the latest call.
	 */
	private Socket socket = null;
	
	private DataInputStream dataInputStream = null;
    
	private static final int radix=10;
	
	private DataOutputStream dataOutputStream = null;
	
	public SimulatorClient(){
	}
    
    public boolean sendRequest(String subject, StringBuffer subcat, StringBuffer extract) throws VelroniaException {
    	
    	try{
			socket = new Socket(host, port);
			dataInputStream = new DataInputStream(new BufferedInputStream( socket.getInputStream() ));
	        dataOutputStream = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ));
	        // The time-out is set before any read, so a silent server makes a read throw
	        // SocketTimeoutException after 30 s, which is rethrown below as a VelroniaException.
	        socket.setSoTimeout( 30000 );	// Set the read time-out of SimulatorClient
	        
	        StringBuffer sb = new StringBuffer(1024);
	        
	        // The request fields are, in order: 1, the zip flag, the content length, the subject
	        // length in chars and the subject. writeBytes sends only the low byte of each char.
	        sb.append( TGlob.intToStr( 1, radix));
	        sb.append( TGlob.intToStr( 0, radix ));	// Zip flag
	        sb.append( TGlob.intToStr( 0, radix ));	// Content length
	        sb.append( TGlob.intToStr( subject.length(), radix ));
	        sb.append( subject );
	        LoggingFW.log( 10000, SimulatorClient.this, StringDecoder.decode("") + sb.toString() );
	        // Write the string to socket
	        dataOutputStream.writeBytes( sb.toString() );
	        // The output stream is buffered, so without this flush the request could stay unsent
	        // while the reads below wait until the time-out.
	        dataOutputStream.flush();
	        
	        //////////////////////////////// Wait for the response //////////////////////
	        byte[] returnValue = new byte[10];
	        byte[] zipFlag = new byte[10];
	        byte[] contentLength = new byte[10];
	        byte[] subCatLength = new byte[10];
	        byte[] extractLength = new byte[10];
	
	        dataInputStream.read( returnValue );     // Read return value
	        dataInputStream.read( zipFlag );     // Read zip flag
	        dataInputStream.read( contentLength ); 	// Read content length
	        dataInputStream.read( subCatLength ); 	// Read subcat length
	        
	        // Read email category using subCatLength
	        int subcatLength = 0;
	        // Starts at 301 so that a failed parse ends in the logged 301 branch. The subcat
	        // length is parsed first, so if that parse throws, errorCode stays 301 even when the
	        // return value was valid.
	        int errorCode = 301;
	        try{
		        subcatLength = TGlob.strToInt( new String( subCatLength ));
		        errorCode = TGlob.strToInt( new String( returnValue ));
	        }catch(NumberFormatException nfe){
	        	LoggingFW.log( 30000, SimulatorClient.this, StringDecoder.decode(""));
	        }
	        // A zero or unparsable length skips reading the category and leaves subcat unchanged.
	        if( subcatLength > 0){
	        	byte[] category = new byte[ subcatLength ];
	        	dataInputStream.read( category );     // Read category
	        	subcat.append( new String( category ) );
	        }
	
	        dataInputStream.read( extractLength );
	        
	        int filesize = 0;
	        try{
		        filesize = TGlob.strToInt( new String( extractLength ));
	        }catch(NumberFormatException nfe){
	        	LoggingFW.log( 30000, SimulatorClient.this, StringDecoder.decode(""));
	        }
	        if( filesize > 0){
	        	byte[] categoryData = new byte[ filesize ];
	        	// readFully blocks until all filesize bytes have arrived or throws EOFException,
	        	// so the extract is never cut short without an error.
	        	dataInputStream.readFully( categoryData );     // Read extract
	        	extract.append( new String( categoryData ) );
	        }
	        
	        // The connection is closed before the code is checked, so every path that does not
	        // throw releases the socket.
	        dataOutputStream.close();
	        dataInputStream.close();
	        socket.close();
	        // 201 gives true, 202 gives false without logging, and 301 or any other code is logged
	        // and gives false.
	        if( errorCode == 201){
	        	return true;
	        } else if ( errorCode == 202){
	        	return false;
	        } else if( errorCode == 301){
	        	LoggingFW.log( 40000, SimulatorClient.this, StringDecoder.decode("") );
	        	return false;
	        } else {
	        	LoggingFW.log( 40000, SimulatorClient.this, StringDecoder.decode("") + errorCode );
	        	return false;
	        }
	        
		} catch (IOException e) {
			throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e );
		}
    }
}
