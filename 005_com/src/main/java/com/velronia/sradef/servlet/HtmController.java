package com.velronia.sradef.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.security.AttackTracker;
import com.velronia.sradef.util.VisitTracker;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Forwards page requests, identified by their extension, to the driver page */
public class HtmController extends HttpServlet {

	protected String getHandledExtension() {
		return unnamed.F.c(""); 
	}

	protected String extractPageId(HttpServletRequest req) {
		// Get the request sent in the request
		String servletPath = req.getServletPath().toLowerCase();
		if (servletPath.startsWith("")) {
			servletPath = servletPath.substring(1);
		} 
		
		int pos = servletPath.indexOf( getHandledExtension() );
		if (pos == -1) {
			return "";
		}
		
		String requestedPage = servletPath.substring(0, pos);
		if ( requestedPage.equals(unnamed.F.c("")) ) {	// Special case
			requestedPage = unnamed.F.c("");	
		} 
		
		
		return requestedPage;
	}
	
	/**
	 * Handles GET request 
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		handleRequest(req, res);
	}

	/**
	 * Handles POST request
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		handleRequest(req, res);
	}
		

	public void destroy() {

	}

	protected void handleRequest(HttpServletRequest req, HttpServletResponse res) {
		
		/** Redirect to secure port, if required */
		if ( redirectToHTTPS( req, res) ) {
			return ;
		}
		
		
		// Driver page
		RequestDispatcher dispatcher = 
			req.getRequestDispatcher( unnamed.F.c("") );
				

		/** Track the incoming request */
		AttackTracker.getInstance().track( req );
		
		
		try {
			// Record the visit
			VisitTracker.getInstance().logVisit(req);
			
			// Get the request sent in the request
			String requestedPage = extractPageId( req );
			
			// Place the page ID as a request attribute
			req.setAttribute(unnamed.F.c(""), requestedPage);
			
			// Set an extra attribute when the system property has the expected value
			if (System.getProperty( unnamed.F.c(""), "").equals(unnamed.F.c(""))) {
				req.setAttribute("", unnamed.F.c(""));
			}
			
			// Forward it for dispatching
			dispatcher.forward( req, res );
			return ;
			
		} catch (ServletException ex) {
			LoggingFW.log(40000, this,  ex.getMessage(), ex );
		} catch (IOException ex) {
			LoggingFW.log(40000, this,  ex.getMessage(), ex );
		} 
	}

	/**
	 * Retuns true if a redirection to HTTPS occured
	 */
	protected boolean redirectToHTTPS(HttpServletRequest req, HttpServletResponse res) {
		// If the URL is not secure and the host is one of the known sites,
		// redirect the request to HTTPS
		
		String hostName = VisitTracker.getHostName(req);
		
		if ( hostName == null ) {
			return false;
		}
	
		/** Initialize the store before the lookup */
		ConfigFolderStore.getInstance().initializeStore();
							 
		if( req.isSecure() == false &&							// Don't redirect if the request was already secure
			ConfigFolderStore.getInstance().containsValue( hostName ) ) {		// Hostname should be one of the known sites
			
			String newUrl = "";
			
			String url = req.getRequestURL().toString();
			if ( url.toLowerCase().startsWith(unnamed.F.c("")) && 
				 url.toLowerCase().endsWith( unnamed.F.c("") ) ) {
				url = unnamed.F.c("") + url.substring( unnamed.F.c("").length() );
				
				
				if ( req.getQueryString() != null ) {
					url = url + unnamed.F.c("") + req.getQueryString();
				}
				
				res.setStatus(HttpServletResponse.SC_FOUND);
				res.setHeader(unnamed.F.c(""), url);
				
				return true;
			}
		}
		return false;
	}

	
}
