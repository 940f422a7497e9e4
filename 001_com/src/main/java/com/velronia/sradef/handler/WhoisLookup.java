/*
 * Answers a request by running a recursive whois query on the domain request parameter and writing
 * the raw result straight to the response body, or shows an error page when that parameter is
 * absent.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.WhoisClient;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * Fetches the WhoIs information on a domain name.
 */
public class WhoisLookup extends ServletHelperBase {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handle() {
		String domain = request.getParameter("");
		if (domain==null){
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		WhoisClient client = new WhoisClient();
		
		String whois = client.queryRecursive(domain, null);
		response.setContentType("");
		try {
			OutputStream os = response.getOutputStream();
			// getBytes encodes with the platform default charset.
			os.write( whois.getBytes() );
			os.flush();
		} catch (IOException e) {
			// A failed write is only logged, and the method still returns true.
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}

		return true;
	}

}
