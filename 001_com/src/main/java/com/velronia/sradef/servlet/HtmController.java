package com.velronia.sradef.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.session.RequestTracker;
import com.velronia.sradef.backup.WebSiteManager;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * This is an intermediate servlet 
 *
 */
public class HtmController extends HttpServlet {

	/**
	 * Returns the servlet path without its first character and without the
	 * handled extension, or an empty string when the extension is not present.
	 */
	protected String extractPageId( HttpServletRequest request ){
		
		String servletPath = request.getServletPath().toLowerCase();
		
		// Remove the first character
		if (servletPath.startsWith("")) {
			servletPath = servletPath.substring(1);
		}
		int ix = servletPath.indexOf(getHandledExtension());
		if(ix == -1){	// If the handled extension is not present
			return "";
		}
		//remove the extension
		String pageId = servletPath.substring(0,ix);

		if (pageId.equals(StringDecoder.decode(""))) pageId = StringDecoder.decode("");	

		return pageId;
	}

	/*
	 * Handle a "get" request. This is a helper function that dispatches the request
	 * to the view.
	 */
	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		handleRequest(request, response);
	}
	
	/*
	 * Handle a "post" request. This is a helper function that dispatches the request
	 * to the view.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		handleRequest(request, response);
	}
	/**
	 * Redirects non-secure requests for hosts listed in the configuration to HTTPS.
	 *
	 * @param request - The HTTP request.
	 * @param response - The HTTP response.
	 * @return true if there is a redirect. false otherwise.
	 */
	protected boolean  redirectToHTTPS(HttpServletRequest request, HttpServletResponse response){

		SingletonConfig sc = null;
		String hostStr = null;

		if( ( hostStr = WebSiteManager.getHostFromRequest(request) ) != null){
			sc = SingletonConfig.getInstance();
			sc.reloadIfNecessary();
			
			// Check if the host matches the secure-site values to redirect to HTTPS
			if( !(request.isSecure()) && SingletonConfig.getInstance().containsValue(hostStr)) {
			
				String newUrl = "";
				
				String url = request.getRequestURL().toString();
				if(url.toLowerCase().startsWith(StringDecoder.decode("")) && url.toLowerCase().endsWith(StringDecoder.decode(""))){
					url = url.substring(StringDecoder.decode("").length());
					newUrl = StringDecoder.decode("") + url;
					// Add the query string to the URL
					if( request.getQueryString() != null ){
						newUrl += StringDecoder.decode("") + request.getQueryString();	// Carry the inputs
					}
					
					response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);		// 302
					response.setHeader(StringDecoder.decode(""), newUrl);
					
					return true;
				}
			}		
		}		
		return false; 
	}
	
	/**
	 * This method returns the extension that needs to be intercepted.
	 */
	protected String getHandledExtension() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Forwards the request to the "app" dispatcher with the page id set as a
	 * request attribute, unless it was redirected to HTTPS.
	 */
	protected void handleRequest( HttpServletRequest request, HttpServletResponse response){

		if ( redirectToHTTPS(request, response) ) {
			return;
		}
		RequestDispatcher rd = request.getRequestDispatcher("app");
		
		RequestTracker.getInstance().trackRequest(request);

		String id;
		try {
			// Log the page view
			WebSiteManager.getInstance().logRequest(request);
			
			id = extractPageId(request);
			request.setAttribute(StringDecoder.decode(""), id);
			rd.forward(request, response);
			return;
			
		}catch( ServletException se ){
			LoggingFW.log(40000, this, se.getMessage(), se );
		}catch( IOException ioe ){
			LoggingFW.log(40000, this, ioe.getMessage(), ioe );
		} 
	}

	@Override
	public void destroy() {
	}
}
