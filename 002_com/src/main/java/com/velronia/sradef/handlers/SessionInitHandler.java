/*
 * Copies four server configuration values into the session (backup directory, base URL, server
 * name and contact) and then redirects the client.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.auth.RequestHandler;

import java.io.IOException;

public class SessionInitHandler extends RequestHandler {

	@Override
	public boolean process() {
		// These are session attributes rather than request attributes, so they remain available to
		// later requests in the same session after the redirect.
		request.getSession().setAttribute(decode(""), ServerConfig.getInstance().getBackupDirectory());
		request.getSession().setAttribute(decode(""), ServerConfig.getInstance().getBaseUrl());
		request.getSession().setAttribute(decode(""), ServerConfig.getInstance().getServerName());
		request.getSession().setAttribute(decode(""), ServerConfig.getInstance().getContact());
		
		// A failed redirect is only logged at level 40000, and process still returns true.
		try {
			response.sendRedirect(decode(""));
		} catch (IOException e) {			
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return true;
	}

}
