/*
 * Runs a whois query for one request parameter and writes the result text straight into the
 * response, or shows an error page when the parameter is missing.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.WhoisClient;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

public class WhoisLookup extends BaseRequestHandler {

	@Override
	public boolean handle() {

		String cmd = request.getParameter("");

		if (cmd == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		// A null second argument is passed to the client.
		String xml = new WhoisClient().lookup(cmd, null);
		response.setContentType("");
		try {
			OutputStream out = response.getOutputStream();
			// getBytes uses the platform default charset.
			out.write(xml.getBytes());
			out.flush();
		} catch (IOException e) {
			// A write failure is only logged, and the handler still returns true.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return true;
	}

}
