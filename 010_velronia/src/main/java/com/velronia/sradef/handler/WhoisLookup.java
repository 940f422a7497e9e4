/*
 * Answers a request for WHOIS data by querying the domain named in a request parameter and writing
 * the raw reply as the response body.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.WhoisClient;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

/******************************************************************************************************************************************
 * Gets WHOIS information for the requested domain
 * 
 *
 */
public class WhoisLookup extends WorkerHandler {

	@Override
	public boolean handle() {
		
		String domainName = request.getParameter("");
		// A missing parameter ends with an error page and no query, while an empty value still
		// goes to the lookup.
		if (domainName == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		String domainInfo = new WhoisClient().whoisQuery(domainName, null);
		
		response.setContentType("");
		
		try {
			
			OutputStream os = response.getOutputStream();
			// getBytes uses the platform default charset. A failed write is only logged, and
			// handle still returns true.
			os.write(domainInfo.getBytes());
			os.flush();
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return true;
	}
}
