/*
 * Runs a WHOIS lookup for a domain parameter and writes the raw result straight to the response
 * body; a missing parameter shows an error page instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.WhoisClient;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;
import java.io.OutputStream;

public class WhoisLookup extends BaseRequestHandler {
	@Override
	public boolean handle() {
		String domain = request.getParameter( "" );

		if ( domain == null ) {
			displayError( unnamed.StringDecoder.xorDecode( "" ), unnamed.StringDecoder.xorDecode( "" ) );
			return true;
		} 
		WhoisClient whoisClient = new WhoisClient(); 
		// The result is encoded with the platform default charset. An IOException while writing is
		// only logged, and true is still returned.
		String result = whoisClient.lookup(domain, null);
		response.setContentType( "" );
		try {
			OutputStream out = response.getOutputStream();
			out.write(result.getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
		return true;
	}
	
}
