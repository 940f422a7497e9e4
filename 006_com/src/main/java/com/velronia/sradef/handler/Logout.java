/*
 * Logs the user out. An OAuth session is invalidated and redirected; any other request goes to the
 * configured landing page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.callback.RequestKeyResolver;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

/**
 * Handler to log the user out, including OAuth sessions
 *
 */
public class Logout extends BaseRequestHandler {

	@Override
	public boolean handle() {

		if ( request.getSession().getAttribute( "sv_OAuthUser") != null) {
			// The resolver is read before invalidate, which drops the session's attributes;
			// without the system property the URL defaults to the resolver's header name.
			RequestKeyResolver requestKeyResolver = (RequestKeyResolver) request.getSession().getAttribute( "sv_OAuthUser");
			String url = System.getProperty( StringDecoder.d(""), requestKeyResolver.getHeaderName());
			request.getSession().invalidate();
	        if  ( url != null) {
	            sendRedirect( url);
	        }
			return true;
		}	

		String landingPage = AppConfig.getInstance().getStringValue( StringDecoder.d(""), "");
		worker.dispatch( landingPage, request, response);
		return true;
		
		
	}

}
