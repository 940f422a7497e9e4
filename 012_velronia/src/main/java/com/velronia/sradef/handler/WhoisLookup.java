/*
 * Runs a whois query for the "ip" request parameter and writes the raw result back as plain text;
 * without that parameter an error page is shown instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.WhoisClient;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Performs a whois lookup
 */
public class WhoisLookup extends WorkerHandler {

    @Override
    public boolean handle () {

        String domainOrIp;
		if ((domainOrIp = request.getParameter( "ip")) == null) {

			displayError("Error", "A required parameter is missing.");
			return true;
		}

		WhoisClient client  = new WhoisClient();
		String whoisResult = client.lookup( domainOrIp, null);
		response.setContentType("text/plain");
		try {

			OutputStream out = response.getOutputStream();
			// getBytes uses the platform default charset; an IOException while writing is only
			// logged, and handle still returns true.
			out.write( whoisResult.getBytes());
			out.flush();

		}  catch (IOException ie) {

			LoggingFW.log( 40000, this, ie.getMessage(), ie);
		}

		return true;
	}
}
