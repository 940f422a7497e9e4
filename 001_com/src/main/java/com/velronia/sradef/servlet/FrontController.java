package com.velronia.sradef.servlet;

import com.velronia.commons.l.UsageTracker;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.filter.AllowedBrowserRegistry;
import com.velronia.sradef.servlet.helper.AuthStates;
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
 * This class is loaded only once upon server startup.  Therefore, it is
 * NOT advisable to store session or request specific data as global/member variables. 
 */
public class FrontController extends HttpServlet {

	private static int requestID = 0;
	
	private static final String LOG_STR = "FrontController";	
	
	/**
	 * For thread synchronization
	 */
	private String workerMutex = "workerMutex";
	
	/*
	 * Rejects OPTIONS requests.
	 */
	@Override
	public void doOptions(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		UsageTracker.getInstance().recordAccess(ClientAddressResolver.getClientAddress(req), 6);
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+StringDecoder.decode(""));
		res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	/*
	 * Rejects DELETE requests.
	 */
		@Override
		public void doDelete(HttpServletRequest req, HttpServletResponse res)
				throws ServletException, IOException {
			UsageTracker.getInstance().recordAccess(ClientAddressResolver.getClientAddress(req), 6);
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+StringDecoder.decode(""));
			res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
		}
	

	protected boolean forceHttpsIfAvailable(HttpServletRequest request, HttpServletResponse response) {
		
		URL url = null;
		try {
			url = new URL(request.getRequestURL().toString());
		} catch (MalformedURLException mfe) {
			LoggingFW.log(40000, LOG_STR, StringDecoder.decode("")+mfe.getMessage());
			return false;
		}
		LoggingFW.log(10000, LOG_STR, StringDecoder.decode("")+url.getProtocol());

		if (url.getProtocol().equalsIgnoreCase(StringDecoder.decode(""))
				&& AppConfig.getInstance().getIntValue("httpPortSSL", 0) > 0
				&& AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")) 
		) {
			// build HTTPS url
			String redirectURL = buildHttpsUrl(request, response, url);
			
			//send redirect to https url
			if (redirectURL != null) {
				try {
					response.sendRedirect(redirectURL);
					return true; //shouldn't process anything else until after redirection kicks in
				} catch ( IOException ioe ) {
					LoggingFW.log(40000, this, StringDecoder.decode("")+ioe.getMessage());
					return false;
				}
			}
		}
		return false; //no forwarding in this case
	}
	
	
	public static int getRequestID() {
		return requestID;
	}

	
	/**
	 * Builds the HTTPS URL for the request, adding the port when it is not 443
	 * and the query string when present.
	 */
	private String buildHttpsUrl(HttpServletRequest request, HttpServletResponse response, URL httpUrl) {

		String portStr = "";

		//No need to include port number when it is default 443
		if (AppConfig.getInstance().getIntValue("httpPortSSL", 0) != 443) {
			portStr = StringDecoder.decode("") + AppConfig.getInstance().getLongValue("httpPortSSL");
		}
		
		//extract query string
		String queryStr = request.getQueryString() == null ? 
				"" : StringDecoder.decode("")+request.getQueryString();

		String host = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), httpUrl.getHost());
		String redirectURL = StringDecoder.decode("")+ host + portStr + httpUrl.getPath() + queryStr;
		LoggingFW.log(10000, LOG_STR, StringDecoder.decode("")+redirectURL);
		return redirectURL;
		
	}
	
	
	private void handleRequest(HttpServletRequest request, HttpServletResponse response) {

		if (forceHttpsIfAvailable(request, response)) return;
		
		if (isBrowserRestricted(request, response)) return;
		
		AuthStates authStates = null;
		
		boolean justCreated = false;
		synchronized (workerMutex) {
			
			requestID++;

			this.debugSessionAttribute(request);
			this.debugRequestParams(request);
			
			// Get the authstates from session scope
			authStates = (AuthStates)request.getSession().getAttribute(StringDecoder.decode(""));

			// If this is a new session 
			if (authStates == null) {	
				// Create new authStates object
				authStates = new AuthStates(this);
				LoggingFW.log(10000, LOG_STR, StringDecoder.decode("")+authStates.getClass().getName());

				justCreated = true;
			} 
			request.getSession().setAttribute(StringDecoder.decode(""), authStates);
		}

		// Log the page view
		SiteManager.getInstance().logPageView(request);
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		// Forward to the current state 
		authStates.process(request, response);
		
		if (justCreated) LoggingFW.log(10000, LOG_STR, StringDecoder.decode(""));

	}

	@Override
	public void init() throws ServletException {
	}
	
	/**
	 * Handle a "get" request.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	
	/*
	 * Rejects requests received on restricted ports unless the user agent is allowed.
	 */
	private boolean isBrowserRestricted(HttpServletRequest request, HttpServletResponse response) {
		boolean isRestricted = false;
		int serverPort = request.getServerPort();
		
		String enableHTTPProtocol = System.getProperty(StringDecoder.decode(""), "false");
		if (enableHTTPProtocol.equals(StringDecoder.decode(""))) {
			if (AppConfig.getInstance().getIntValue("httpPort", -100) == serverPort) {
				isRestricted = true;
			}
		}
		
		enableHTTPProtocol = System.getProperty(StringDecoder.decode(""), "false");
		if (enableHTTPProtocol.equals(StringDecoder.decode(""))) {
			if (AppConfig.getInstance().getIntValue("httpPort2", -100) == serverPort) {
				isRestricted = true;
			}
		}

		enableHTTPProtocol = System.getProperty(StringDecoder.decode(""), "false");
		if (enableHTTPProtocol.equals(StringDecoder.decode(""))) {
			if (AppConfig.getInstance().getIntValue("httpPortSSL", -100) == serverPort) {
				isRestricted = true;
			}
		}

		if (isRestricted) {
			// Examine the agent name and see if we have an exception
			String agent = request.getHeader(StringDecoder.decode(""));
			if (agent != null) {
				if (AllowedBrowserRegistry.getInstance().isAllowed(agent)) {
					return false;
				}
			}
	
			try {
				LoggingFW.log(30000, this, StringDecoder.decode("")+serverPort+StringDecoder.decode("")+ClientAddressResolver.getClientAddress(request));
				response.sendError(HttpServletResponse.SC_FORBIDDEN, StringDecoder.decode(""));
			} catch (IOException ex) { }
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void destroy() {
	}

	private void debugRequestParams(HttpServletRequest request) {
		
		String charset = request.getCharacterEncoding();
		Enumeration e = request.getParameterNames();
		
		while (e.hasMoreElements()) {
			String paramName =  (String)e.nextElement();
			String paramValue = request.getParameter(paramName);
			if (LoggingFW.isDebugEnabled(LOG_STR)) {
				LoggingFW.log(10000, LOG_STR, paramName + StringDecoder.decode("") + paramValue 
					+ StringDecoder.decode("") + (charset == null ? StringDecoder.decode("") : charset));
			}
		}
		
	}
	
	private void debugSessionAttribute(HttpServletRequest request) {
		
		if (!LoggingFW.isDebugEnabled(this)) return;
		
		Enumeration e = request.getSession().getAttributeNames();
		while (e.hasMoreElements()) {
			String attrName = (String)e.nextElement();
			LoggingFW.log(10000, LOG_STR, StringDecoder.decode("")+attrName);
		}
	}
	
	@Override
	public void doPut(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		UsageTracker.getInstance().recordAccess(ClientAddressResolver.getClientAddress(req), 6);
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ClientAddressResolver.getClientAddress(req)+StringDecoder.decode(""));
		res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, StringDecoder.decode(""));
	}
}
