package com.velronia.sradef.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Front Controller
 */
public class FrontController extends HttpServlet {

	/**
	 * Counts requests that pass the HTTPS check; a request redirected to HTTPS is not counted.
	 */
	private static int requestCount = 0;
	/**
	 * String literals are interned, so every FrontController instance locks the same object.
	 */
	private String workerMutex = "workerMutex";
	
	public static int getRequestID() {
		return requestCount;
	}
	
	
   	
	/**
	 * Default Constructor 
	 */
	public FrontController() {
		super();
	}

	/**
	 * Called by the servlet container when the servlet is taken out of service
	 */
	public void destroy() {
	}

	/**
	 * Called by the servlet container for GET requests 
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		handleRequest(request, response);		
	}

	/**
	 * Called by the servlet container for POST requests 
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		handleRequest(request, response);
	}


	
	/**
	 * Checks to see if SSL port is defined in config file, if so, then ensure the connection is 
	 * over SSL only. To do so, it checks if existing connection is over HTTPS, if not then it redirects
	 * it to HTTPS - only if the SSL port is positive and forceHTTPS is enabled.
	 * 
	 * @param request
	 * @param response
	 * @return true if the request was redirected to HTTPS
	 */
	protected boolean forceHttpsIfAvailable(HttpServletRequest request, HttpServletResponse response) {
		URL url = null;
		try {
			url = new URL(request.getRequestURL().toString());
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, "Unable to parse URL from request. " + e.getMessage());
			return false;
		}
		
		LoggingFW.log(10000, this, "Protocol used: " + url.getProtocol());
		// Redirects only when the request is plain http, httpPortSSL is positive, and forceHTTPS
		// is exactly "true" (case-sensitive).
		if (url.getProtocol().equalsIgnoreCase("http") 
				&& AppConfig.getInstance().getIntValue("httpPortSSL", 0) > 0
				&& AppConfig.getInstance().getStringValue("forceHTTPS", "false").equals("true") == true) {
			
			String location = null;
			int sslPort = AppConfig.getInstance().getIntValue("httpPortSSL", 0);
			String portStr = "";
			if (sslPort != 443) {
				portStr = ":" + AppConfig.getInstance().getLongValue("httpPortSSL");
			}
			String query = request.getQueryString();
			if (query == null) {
				query = "";
			} else {
				query = "?" + query;
			}
			
			// When https.redirection.host is set, it replaces the host taken from the request.
			String hostName = AppConfig.getInstance().getStringValue("https.redirection.host", url.getHost());
			location = "https://" + hostName + portStr + url.getPath() + query;
			LoggingFW.log(10000, this, "Redirecting HTTP to HTTPS: " + location);
			if (location != null) {
				try {
					response.sendRedirect(location);
					return true;
				} catch (IOException e) {
					LoggingFW.log(40000, this, "Unable to redirect for HTTPS. " + e.getMessage());
					return false;
				}
			}
		}
		return false;
	}

	// Directs the HTTP request to the session's worker
	private void handleRequest(HttpServletRequest request,
			HttpServletResponse response) {

		// A redirected request stops here, so no session or worker is created for it.
		if (forceHttpsIfAvailable(request, response)) {
			return;
		}
		
		AdminWorker aw = null;		
		// Reading and storing the worker under one lock keeps two concurrent requests in the same
		// session from each creating their own worker.
		synchronized(workerMutex) {
			requestCount++;
			aw = (AdminWorker)request.getSession().getAttribute("Worker");
			if (aw == null) {
				LoggingFW.log(10000, this, "Creating new worker");
				aw = new AdminWorker(this);			
			}
			request.getSession().setAttribute("Worker", aw);
		}
		
		SiteManager.getInstance().recordVisitor(request);
		// This is set before processRequest, so the worker and any JSP it forwards to can see it.
		request.setAttribute("thruFC", "true");
		aw.processRequest(request, response);
	}

	
	/**
	 * Called by the servlet container after the servlet is instantiated
	 */

	public void init() {
	}

}
