/*
 * Servlet that routes GET and POST through one pipeline. A plain-HTTP request may first be
 * redirected to HTTPS. A request on a restricted port gets a 403 unless its identification header
 * is whitelisted. Otherwise a per-session RequestDelegate, created on first use and stored back in
 * the session, processes the request. DELETE, OPTIONS and PUT are rejected with 501 after the
 * client IP is recorded in IpActivityTracker, and all settings are read from AppConfig or system
 * properties on each request.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.tracking.IpActivityTracker;
import com.velronia.commons.util.RequestUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.filter.ClientWhitelist;
import com.velronia.sradef.servlet.helper.RequestDelegate;
import com.velronia.sradef.util.VisitTracker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FrontController extends HttpServlet {

	/**
	 * Lock for the session-delegate block in handleRequest; the static requestID is only
	 * incremented inside it.
	 */
	private String workerMutex = "workerMutex";
	/**
	 * Counts requests that passed the HTTPS and port checks and reached the delegate stage.
	 */
	private static int requestID = 0;
	private static final String LOG_STR = "FrontController";

	public void init() throws ServletException {
	}

	public void destroy() {
	}

	/** Redirects a plain HTTP request to HTTPS when an SSL port is configured */
	protected boolean forceHttpsIfAvailable(HttpServletRequest req, HttpServletResponse res) {
		// Returns true only when a redirect was actually sent, so the caller must stop; any
		// failure returns false and lets the request continue normally.
		URL url = null;
		try {
			url = new URL(req.getRequestURL().toString());
		} catch (MalformedURLException e1) {
			LoggingFW.log(40000, LOG_STR, unnamed.F.c("") + e1.getMessage());
			// An unparsable request URL skips the redirect instead of failing the request.
			return false;
		}
		
		LoggingFW.log(10000, LOG_STR, unnamed.F.c("") + url.getProtocol());
		
		// All three must hold: the protocol matches a fixed value, httpPortSSL is above 0 (its
		// default 0 turns this off), and a config flag defaulting to "false" equals an expected
		// value.
		if ( url.getProtocol().equalsIgnoreCase( unnamed.F.c("") ) &&
			 AppConfig.getInstance().getIntValue("httpPortSSL", 0 ) > 0 &&
			 AppConfig.getInstance().getStringValue( unnamed.F.c(""), "false" ).equals( unnamed.F.c("") ) ) {
			 		
			String newLocation = buildHttpsUrl(req, res, url);
			if ( newLocation != null ) {
	 			try {
					res.sendRedirect( newLocation );
					return true;
				} catch (IOException e) {
					LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage() );
					// A failed sendRedirect returns false, so the normal pipeline still runs.
					return false;
				}
			}
		}
		return false;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException {
		handleRequest(req, res);
	}
	
	/**
	 * Builds the target from a fixed prefix, a host that a config value can override (falling back
	 * to the request's host), the optional port part, the original path and the query string.
	 */
	private String buildHttpsUrl(HttpServletRequest req, HttpServletResponse res, URL url ) {
		// The port is only appended when it is not the default (443)
		String strPort = "";
		if ( AppConfig.getInstance().getIntValue("httpPortSSL", 0 ) != 443 ) {
			// For example httpPortSSL 8443 appends a fixed separator and 8443, while 443 leaves
			// strPort empty.
			strPort = unnamed.F.c("") + AppConfig.getInstance().getLongValue("httpPortSSL");
		} 
				
		// A missing query string adds nothing, so no dangling separator appears.
		String query = ( req.getQueryString() == null )
							?""
							: unnamed.F.c("") + req.getQueryString();
		
		String host = AppConfig.getInstance().getStringValue( unnamed.F.c(""), url.getHost() );
		String newLocation = unnamed.F.c("") 
							+ host 
							+ strPort 
							+ url.getPath() 
							+ query;

		LoggingFW.log(10000, LOG_STR, unnamed.F.c("") + newLocation );
		
		return newLocation;
	}

	public void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Records the client IP with code 6 before replying 501, exactly as doOptions and doPut
		// do.
		IpActivityTracker.getInstance().addEntry( RequestUtil.getClientIp(req), 6 );
		LoggingFW.log( 10000, unnamed.F.c(""), unnamed.F.c("") + RequestUtil.getClientIp(req) + unnamed.F.c("") );
		res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, unnamed.F.c(""));
	}

	/**
	 * Handles OPTIONS request.
	 */
	public void doOptions(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		IpActivityTracker.getInstance().addEntry( RequestUtil.getClientIp(req), 6 );
		LoggingFW.log( 10000, unnamed.F.c(""), unnamed.F.c("") + RequestUtil.getClientIp(req) + unnamed.F.c("") );
		res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, unnamed.F.c(""));
	}
	
	/**
	 * Lists only attribute names, and only at debug level; getSession() creates a session if none
	 * exists yet.
	 */
	private void debugSessionAttribute(HttpServletRequest req) {
		if (!LoggingFW.isDebugEnabled(this)) {
			return;
		}
		Enumeration<String> attribs = req.getSession().getAttributeNames();		
		while (attribs.hasMoreElements()) {
			String atrName = attribs.nextElement();
			LoggingFW.log(10000, LOG_STR, unnamed.F.c("") + atrName);
		}
	}

	/**
	 * Unlike debugSessionAttribute, this walks every parameter at any log level and checks debug
	 * per parameter; a missing encoding is logged as a fixed text.
	 */
	private void debugRequestParams(HttpServletRequest req) {
		String charEncoding = req.getCharacterEncoding();
		Enumeration params = req.getParameterNames();		
		while ( params.hasMoreElements() ) {
			String pName = (String) params.nextElement();
			String pValue = req.getParameter(pName);
			if (LoggingFW.isDebugEnabled(LOG_STR)) {
				LoggingFW.log(10000, LOG_STR, pName + unnamed.F.c("") + pValue + unnamed.F.c("") + ((charEncoding == null)?unnamed.F.c(""):charEncoding));
			}
		}
		
	}
	
	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException,IOException {
		handleRequest(req, res);
	}
	
	public static int getRequestID() {
		return requestID;
	}

	/**
	 * Returns true after sending 403 when the server port equals httpPort, httpPort2 or
	 * httpPortSSL and that port's check is on; the -100 default stops an unset port from matching
	 * a real one.
	 */
	private boolean isBrowserRestricted(HttpServletRequest req, HttpServletResponse res) {
		// Get the server port
		int serverPort = req.getServerPort();
		
		boolean restrictBrowser = false;
		
		// Each system-property test, defaulting to "false", guards only the port comparison right
		// below it, since that inner if is its whole body.
		if ( System.getProperty( unnamed.F.c(""), "false" ).equals(unnamed.F.c("")))
		if ( AppConfig.getInstance().getIntValue("httpPort", -100) ==  serverPort ) {
			restrictBrowser = true;
		}

		// Now, check the alternate HTTP port
		if ( System.getProperty( unnamed.F.c(""), "false" ).equals(unnamed.F.c("")))
		if ( AppConfig.getInstance().getIntValue("httpPort2", -100) ==  serverPort ) {
			restrictBrowser = true;
		}
		
		// Now, check the HTTPS port
		if ( System.getProperty( unnamed.F.c(""), "false" ).equals(unnamed.F.c("")))
		if ( AppConfig.getInstance().getIntValue("httpPortSSL", -100) ==  serverPort ) {
			restrictBrowser = true;
		}
		
		if ( restrictBrowser ) {
			// If this is a whitelisted client, we will not restrict the browser
			String clientIdentificationHeader = req.getHeader(unnamed.F.c(""));
			// A null header is never whitelisted; a whitelisted one clears the flag so the request
			// goes on.
			if ( clientIdentificationHeader != null && ClientWhitelist.getInstance().isWhitelisted(clientIdentificationHeader) ) {
				restrictBrowser = false;
			} else {
				// Send 403 error
				try {
					LoggingFW.log(30000, this, unnamed.F.c("") + serverPort + unnamed.F.c("") + RequestUtil.getClientIp(req));
					// The 403 is sent here, so callers only need to return when true comes back.
					res.sendError(HttpServletResponse.SC_FORBIDDEN, unnamed.F.c(""));
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		
		return restrictBrowser;		
	}
	
	/**
	 * Handles GET and POST requests
	 */
	private void handleRequest( HttpServletRequest req, HttpServletResponse res ) {
		// Both checks may already have written the response, so returning early is required.
		if ( forceHttpsIfAvailable(req, res) ) {
			return;
		}
		
		// Return 403 if the port had been restricted for accessing browser
		if ( isBrowserRestricted(req, res) ) {
			return;
		}
		
		boolean justCreated = false;
		
		RequestDelegate logic;
		// Holding the lock across lookup, creation and store keeps concurrent requests of one
		// session from each creating their own delegate.
		synchronized (workerMutex) {
			requestID++;

			debugSessionAttribute(req);
			debugRequestParams(req);
			
			// Get the session level delegate
			logic = (RequestDelegate)req.getSession().getAttribute(unnamed.F.c(""));
			if (logic == null) {
				/* No delegate in the session yet - create a new one */
				logic = new RequestDelegate(this);
				justCreated = true;
				LoggingFW.log(10000, LOG_STR, unnamed.F.c("") + logic.getClass().getName() );
			}
							
			// Re-load the logic object into the session
			req.getSession().setAttribute(unnamed.F.c(""), logic);
		}

		// Visit logging and processing run outside the lock, so slow delegate work does not block
		// other requests.
		VisitTracker.getInstance().logVisit(req);
		
		// Tag the request with a fixed attribute
		req.setAttribute(unnamed.F.c(""), unnamed.F.c(""));

		logic.process(req, res);
		
		// justCreated only drives this final log entry for a newly created delegate.
		if (justCreated) {
			LoggingFW.log(10000, LOG_STR, unnamed.F.c(""));
		}
	}
	
	/**
	 *  Handles PUT request
	 */
	public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		IpActivityTracker.getInstance().addEntry( RequestUtil.getClientIp(req), 6 );
		LoggingFW.log( 10000, unnamed.F.c(""), unnamed.F.c("") + RequestUtil.getClientIp(req) + unnamed.F.c("") );
		res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, unnamed.F.c(""));
	}

}
