package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.SiteUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import unnamed.StringDecoder;

public class MultiHostLoginHandler extends PageHandler {

	@Override
	public boolean handle() {

		String loginId = request.getParameter("uid");	// Login id is always in uid field
		String passwd = request.getParameter("");
		String controllerPath = StaticConfig.getInstance().getControllerPath();
		int authRes = -1;	// Returned by security manager function
		ExSITEADMIN ea = null;

		if ( loginId == null || passwd == null || loginId.trim().length() == 0 ) {

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		// Initialize security before checking the user
		SecurityManager.getInstance().initializeSecurity("", StringDecoder.decode(""), false);
		
		// Default site requests are checked by the security manager first
		if ( SiteUtils.getInstance().isDefaultSiteRequest(request) ) {
			authRes = SecurityManager.getInstance().checkUser(loginId, passwd, request);
		}

		if ( authRes == -1 ) { 	// Not authenticated yet, so check the table
			ea = new ExSITEADMIN(dbConnection);
			if ( !ea.fetchByLoginID(loginId, passwd, SiteUtils.getInstance().getSiteName(request)) ) {		// Failed
				LoggingFW.log(40000, this, StringDecoder.decode("") + 
						ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + loginId);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

				// Track this failed login
				RequestTracker.getInstance().onRequest(request, loginId, loginId, false);
				dispatchToJsp(StringDecoder.decode(""));
				return true;
			}
			ea.setReadOnly();
			request.getSession().setAttribute("", ea);
			authRes = ea.getACCESSLEVEL();
		}

		// Put it in the worker object for future reference
		worker.setAccessLevel(authRes);
		worker.setLoginId(loginId);

		// Track this successful login
		RequestTracker.getInstance().onRequest(request, loginId, loginId, true);

		// Store the login ID and access level in the session, so that it can be used later on
		request.getSession().setAttribute(StringDecoder.decode(""), authRes + "");
		request.getSession().setAttribute(StringDecoder.decode(""), loginId);

		// Login is successful
		String redirectURL = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		if ( redirectURL == null ) {
			redirectURL = request.getParameter("");
			if ( redirectURL == null || !isLocalRedirect(redirectURL) ) {	// Normal way to get the page, no redirection
				redirectURL = controllerPath + StringDecoder.decode("") + 
										AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
			}
		}
		
		try {
			response.sendRedirect(redirectURL);
		}
		catch ( IOException ioe ) {
			LoggingFW.log(30000, this, ioe.getMessage());
		}
		return true;
	}

	/**
	 * Determines whether the given URL points to a page on this server
	 * @param url URL to check
	 * @return True for relative URLs or http(s) URLs on the requested host
	 */
	private boolean isLocalRedirect(String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if ( scheme == null && host == null && uri.getRawAuthority() == null ) {
				return true;
			}
			if ( scheme == null || host == null ) {
				return false;
			}
			if ( !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https") ) {
				return false;
			}
			return host.equalsIgnoreCase(request.getServerName());
		}
		catch ( URISyntaxException e ) {
			return false;
		}
	}
}
