/*
 * Sends GET and POST through one pipeline. That pipeline is an optional redirect to HTTPS, then a
 * port-based rejection, then a per-session RequestContext that does the processing. The
 * RequestContext lives in the HTTP session under a fixed attribute and is created on the session's
 * first request here. A static counter numbers the requests, and both the counter and the context
 * are updated under the workerMutex lock. PUT, DELETE and OPTIONS are recorded with AccessGuard
 * and answered with 501.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.filter.SmtpListener;
import com.velronia.sradef.servlet.helper.RequestContext;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * FrontController does not do much by itself. It gets a session object that's
 * RequestContext and passes the request to it.
 *
 */
public class FrontController extends HttpServlet {
	/**
	 * Logger key for most log calls here. debugRequestParams also uses it to check whether debug
	 * logging is on.
	 */
	private static final String LOG_STR = "";


	/**
	 * Returns how many requests handleRequest has counted. The counter is static, so every
	 * instance of this servlet shares it.
	 */
	public static int getRequestID() { 
		return requestID; 
	}
	private static int requestID = 0;

	/**
	 * Logs only the names of session attributes, not their values, and returns at once unless
	 * debug logging is on. getSession creates a session if the request has none.
	 */
	private void debugSessionAttribute( HttpServletRequest req ) {

		if( !LoggingFW.isDebugEnabled(this) ) {
			return;
		}
		Enumeration en = req.getSession().getAttributeNames();
		while( en.hasMoreElements() ) {
			String name = (String)en.nextElement();
			LoggingFW.log(10000 , LOG_STR, new StringBuilder( StringDecoder.d("")).append(name).toString());
		}
	}
	
	/**
	 * Returns true only when a redirect was actually sent, which tells handleRequest to stop. Each
	 * failed check, a malformed URL or a failing sendRedirect returns false, and the request is
	 * then processed normally.
	 */
	protected boolean forceHttpsIfAvailable(HttpServletRequest request, HttpServletResponse response) {
		
		URL url = null;
		try {
			url = new URL( request.getRequestURL().toString() );
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, LOG_STR, new StringBuilder(StringDecoder.d("")).append(e.getMessage()).toString());
			return false;
		}
		LoggingFW.log(10000, LOG_STR, new StringBuilder(StringDecoder.d("")).append(url.getProtocol()).toString());
		// Only requests whose protocol matches the decoded value are candidates for the redirect.
		if( !url.getProtocol().equalsIgnoreCase(StringDecoder.d("")) ) {
			return false;
		}

		// A configured value of zero or less, or no value (default 0), turns the redirect off.
		if( AppConfig.getInstance().getIntValue("", 0) <= 0 ) {
			return false;
		}

		// One more configured string must equal a fixed value before the redirect is built.
		if( !AppConfig.getInstance().getStringValue(StringDecoder.d(""),"").equals(StringDecoder.d("")) ) {
			return false;
		}

		String httpsUrl = buildHttpsUrl(request, response, url);
		if( httpsUrl == null ) {
			return false; // error 
		}
		try {
			response.sendRedirect(httpsUrl);
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.d("")).append(e.getMessage()).toString());
			return false;
		}

		return true;
	}

	/**
	 * Shared by doGet and doPost. The HTTPS redirect and the port check can each end the request
	 * alone, before any session state is read or changed.
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response ) {

		if( forceHttpsIfAvailable(request, response) ) {
			return ;
		}

		// Reject requests on restricted ports unless the sender is allowed
		if( this.isBrowserRestricted(request, response)) {
			return;
		}

		boolean newSession = false;
		RequestContext context;
		// Within this servlet instance, the counter and the read-create-store of the session's
		// RequestContext happen under one lock. Two requests of one session arriving together
		// therefore do not each create a context.
		synchronized (this.workerMutex) {
			requestID++;

			debugSessionAttribute(request);
			debugRequestParams(request);

			context = (RequestContext) request.getSession().getAttribute(StringDecoder.d(""));

			// A missing context marks the session's first request here. newSession keeps that fact
			// for the log line after processing.
			if (context == null) {
				context = new RequestContext(this);
				LoggingFW.log(10000, LOG_STR, new StringBuilder(StringDecoder.d("")).append(context.getClass().getName()).toString() );
				newSession = true;
			}

			// The context is stored back even when it was already in the session.
			request.getSession().setAttribute(StringDecoder.d(""), context);
		}
			
		// Site logging and processing run outside the lock, so different requests can do them at
		// the same time.
		SiteManager.getInstance().logRequest(request);
			
		// This fixed attribute is set just before process, so the RequestContext can read it.
		request.setAttribute(StringDecoder.d(""), StringDecoder.d(""));
		context.process(request, response);

		if( newSession ) {
			LoggingFW.log(10000, LOG_STR, StringDecoder.d(""));
		}
		
	}

	

	/**
	 * Builds the target from a fixed scheme prefix, the host, an optional port, the original path
	 * and an optional query.
	 */
	private String buildHttpsUrl(HttpServletRequest request, HttpServletResponse response, URL url) {
		String httpsPort = "";
		// The port is appended only when the configured value is not 443, and it is read a second
		// time with getLongValue. For example, 8443 gives the separator and 8443 after the host,
		// while 443 leaves the port out.
		if( AppConfig.getInstance().getIntValue("", 0) != 443 ) { // 443 is the default HTTPS port
			httpsPort = new StringBuilder( StringDecoder.d("")).append(AppConfig.getInstance().getLongValue("")).toString();
		}
		// The separator is added only when the request has a query, so an empty query adds
		// nothing.
		String queryString = request.getQueryString() == null ? "" : new StringBuilder( StringDecoder.d("")).append( request.getQueryString()).toString();
		// A configured host overrides the host of the request URL, which is only the default.
		String host = AppConfig.getInstance().getStringValue(StringDecoder.d(""), url.getHost() );
		String httpsUrl = new StringBuilder(StringDecoder.d("")).append(host).append(httpsPort).append(url.getPath()).append(queryString).toString();
		LoggingFW.log(10000, LOG_STR, new StringBuilder(StringDecoder.d("")).append(httpsUrl).toString());
		return httpsUrl;
	}

	@Override
	public void init() throws ServletException {}

	/**
	 * Logs the request parameters and the character encoding when debugging is enabled
	 *
	 * @param request
	 *            the request whose parameters are logged
	 */
	private void debugRequestParams(HttpServletRequest request) {
		// The encoding is read once and added to each logged line. A fixed text takes its place
		// when the request sets none.
		String encoding = request.getCharacterEncoding();
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements();) {
			String name = (String) en.nextElement();
			String value = request.getParameter(name);
			if (LoggingFW.isDebugEnabled(LOG_STR)) {
				LoggingFW.log(10000, LOG_STR, new StringBuilder( name).append(StringDecoder.d("")).append(value).append(StringDecoder.d("")).append(encoding == null ? StringDecoder.d("") : encoding).toString());
			}
		}
	}

	/**
	 * Returns true when the request was rejected and a 403 already sent, and the caller must then
	 * stop.
	 */
	private boolean isBrowserRestricted(HttpServletRequest request, HttpServletResponse response) {
		int port = request.getServerPort();
		boolean reject = false;
		// Each of the three checks pairs a system property value with a configured port, and any
		// one match marks the request for rejection. The default of -100 never equals a server
		// port, so a missing port setting never rejects.
		if( System.getProperty(StringDecoder.d(""),"").equals(StringDecoder.d("")) && AppConfig.getInstance().getIntValue("", -100) == port ) {
			reject = true;
		}
		if( System.getProperty(StringDecoder.d(""),"").equals(StringDecoder.d("")) && AppConfig.getInstance().getIntValue("", -100) == port ) {
			reject = true;
		}
		if( System.getProperty(StringDecoder.d(""),"").equals(StringDecoder.d("")) && AppConfig.getInstance().getIntValue("", -100) == port ) {
			reject = true;
		}
		if( reject ) {
			String subj = null;
			// A request header whose value SmtpListener allows lets the request through despite a
			// matching port.
			if( (subj = request.getHeader(StringDecoder.d(""))) != null && SmtpListener.getInstance().isAllowed(subj)) {
				return false;
			}
			try {
				LoggingFW.log(30000, this, new StringBuilder( StringDecoder.d("")).append(port).append( StringDecoder.d("")).append(ClientIpResolver.getClientAddress(request)).toString());
				response.sendError(HttpServletResponse.SC_FORBIDDEN, StringDecoder.d(""));
			} catch (IOException e) {}
			return true;
		}
		return false;
	}

	/**
	 * Lock for the request counter and the session context lookup in handleRequest.
	 */
	private String workerMutex = "";

	/**
	 * Defined in Servlet interface. The front controller keeps no state,
	 * so there is nothing to release.
	 */
	@Override
	public void destroy() {
	}

	/**
	 * HTTP POST is handled like GET.
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		handleRequest(req, res);
	}
	
	/**
	 * DELETE is refused: the client address is recorded with AccessGuard (passing 6), logged, and
	 * answered with 501.
	 */
	@Override
	public void	doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ipAddress = ClientIpResolver.getClientAddress(request);
		AccessGuard.getInstance().recordEntry(ipAddress, 6);
		LoggingFW.log(10000, StringDecoder.d(""), new StringBuilder(StringDecoder.d("")).append(ipAddress).append(StringDecoder.d("")).toString());
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.d(""));
	}
	
	
	/**
	 * GET shares handleRequest with POST, so both pass the same HTTPS and port checks.
	 */
	@Override
	public void	doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	/**
	 * OPTIONS is refused the same way as DELETE and PUT.
	 */
	@Override
	public void	doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ipAddress = ClientIpResolver.getClientAddress(request);
		AccessGuard.getInstance().recordEntry(ipAddress, 6);
		LoggingFW.log(10000, StringDecoder.d(""), new StringBuilder(StringDecoder.d("")).append(ipAddress).append(StringDecoder.d("")).toString());
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.d(""));
	}
	
	/**
	 * PUT is refused the same way as DELETE and OPTIONS.
	 */
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ipAddress = ClientIpResolver.getClientAddress(request);
		AccessGuard.getInstance().recordEntry(ipAddress, 6);
		LoggingFW.log(10000, StringDecoder.d(""), new StringBuilder(StringDecoder.d("")).append(ipAddress).append(StringDecoder.d("")).toString());
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.d(""));
	}
}
