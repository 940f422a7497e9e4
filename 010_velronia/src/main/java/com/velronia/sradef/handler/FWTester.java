package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.SocketClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * This class answers test requests. Depending on a request parameter, it
 * either checks a command sent by the client or writes the expected command
 * to the client. Otherwise, it simply displays a fixed text.
 * 
 *
 */
public class FWTester extends PageHandler {
	/**
	 * Write content to the output stream to be returned to the client
	 * browser.
	 */
	private void writeContent() {
		
		byte[] data = null;
		data = SocketClient.buildCommand().getBytes();
		
		// Set the parameters of the return
		response.setContentType(StringDecoder.decode(""));
		response.setHeader( "", StringDecoder.decode(""));
		response.setContentLength( data.length);
		
		try {
			ServletOutputStream sout = response.getOutputStream();
			sout.write( data);
			sout.flush();
			sout.close();
		} catch( IOException _e) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + _e.getMessage());
		}
	}

	/**
	 * Checks the request or writes the content, depending on the request
	 * type. Otherwise, displays a fixed text.
	 */
	public boolean handle() {
		String requestType = request.getParameter( StringDecoder.decode(""));
		if( requestType != null && requestType.equals( StringDecoder.decode("")))
			this.checkRequest();
		else if( requestType != null && requestType.equals( StringDecoder.decode("")))
			this.writeContent();
		else {
			displayText( StringDecoder.decode(""));
		}
		return true;
	}
	/**
	 * Check the admin's request and make sure that it is valid
	 */
	private void checkRequest() {
		
		String action = request.getParameter( StringDecoder.decode(""));
		String command = this.request.getParameter( "");
		if( command == null) {
			displayText( StringDecoder.decode(""));
		} else if( command.equals( SocketClient.buildCommand()))
			displayText( StringDecoder.decode(""));
		else {
			LoggingFW.log(20000, this, 
					StringDecoder.decode("") + action + StringDecoder.decode("")
					+ ClientIpResolver.getClientAddress( request)
					+ StringDecoder.decode("") + command);
			
			// Send a failure response back to the client
			displayText( StringDecoder.decode(""));
		}
	}
}
