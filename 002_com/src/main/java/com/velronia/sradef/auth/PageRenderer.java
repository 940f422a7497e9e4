/*
 * Sends servlet output either by printing a string straight to the response writer or by storing a
 * message as a request attribute and forwarding to a view through the servlet context's
 * RequestDispatcher. The constructor keeps the servlet and may create a RequestResolver by
 * reflection. render goes through renderWithContentType into forward, which adds security headers
 * just before dispatching. logRequest sets currentUser on the instance, so it holds whichever
 * request called it last.
 */
package com.velronia.sradef.auth;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Helper that sends responses to JSP pages via RequestDispatcher
 *
 */
public class PageRenderer {

	/**
	 * Stays null when no class name is configured or creating it fails; logRequest then reads the
	 * user from a request parameter instead.
	 */
	protected RequestResolver handler = null;
	
	protected String currentUser; // user of the current request

	protected String initPage;
	
	/**
	 * Set once at class load as the parsed property times 86400, so a property value of 2 gives
	 * 172800; it is sent only in a header on secure requests.
	 */
	protected static final int maxAgeSeconds;
    static{
        maxAgeSeconds= 86400 * Integer.parseInt(System.getProperty(StringDecoder.decode(""), ""));
    }
	
	/**
	 * Set to empty by the constructor; forwardToDefaultView dispatches to whatever this holds.
	 */
	protected String defaultView; // default view which will be displayed
	
	/**
	 * Supplies the ServletContext for dispatchers; forward stops with a log entry when this is
	 * null.
	 */
	protected HttpServlet servlet;

	
	/**
	 * Outputs the passed string to the current response writer. 
	 */
	protected void writeResponse(String s, HttpServletRequest req, HttpServletResponse res) {
		res.setContentType("");
		try {
			// An IOException is only printed, never rethrown, so callers cannot see a failed
			// write; the same holds for writePlain and writeUtf8.
			res.getWriter().println(s);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the query string with the first match of the parameter name plus its suffix cut out;
	 * the end marker is searched from that match onward.
	 */
	protected String removeQueryParameter(String param, HttpServletRequest request) {

		param = param + StringDecoder.decode("");
		String qs = request.getQueryString();
		String qs2 = qs;
		int i1 = qs.indexOf(param); // starting position of the parameter
		int i2 = qs.indexOf(StringDecoder.decode(""), i1); // ending position of the parameter

		if (i1 == -1) {
			return qs2; // param was not there
		} else if (i2 == -1) {
			// The parameter runs to the end of the string, so the one character before it is
			// dropped too, or nothing is left if it was the only parameter.
			return i1 == 0 ? "" : qs2.substring(0, i1 - 1); // there was no ending position
		} else if (i1 == 0) {
			// Skips the single character at the end marker so no separator leads the result.
			return qs2.substring(i2 +1, qs2.length()); // this was the first parameter
		}else{ 
			// Drops the character before the parameter but keeps the end marker, so exactly one
			// separator joins the neighbours.
			return qs2.substring(0, i1 - 1) + qs2.substring(i2, qs2.length());
		}
	}

	

	/**
	 * Creates a renderer for the given servlet and loads the request handler
	 * configured in the server settings, if any.
	 */
	public PageRenderer(HttpServlet servlet) {

		this.servlet = servlet;
		this.initPage = servlet.getInitParameter(StringDecoder.decode(""));
		this.defaultView = "";

		// Need to get the class handler
		String className = ServerConfig.getInstance().getTimeZone();
		if (className != null && className.trim().length() > 0) {
			try {
				// The class must implement RequestResolver and have a public no-argument
				// constructor; any failure is logged and the handler is reset to null.
				handler = (RequestResolver) Class.forName(className).newInstance();
			} catch (Exception e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+ e.getMessage(), e);
				handler = null;
			}
		}
	}

	/**
	 * Adds the passed object in the HttpServletRequest as an attribute,
	 * sets the response type and forwards to the message view.
	 * 
	 * @param msg Object to be added as attribute.
	 */
	public void render(String msg, HttpServletRequest req, HttpServletResponse res) {
		// Passing null selects the default content type branch.
		renderWithContentType(msg, req, res, null);
	}
 
	
	protected void renderWithContentType(String msg, HttpServletRequest req, HttpServletResponse res, String contentType) {
		// Runs before forward so the target view can read the message from the request.
		req.setAttribute(StringDecoder.decode(""), msg);
		if (contentType == null || contentType.trim().length() == 0){
			res.setContentType(StringDecoder.decode(""));
		}else{
			res.setContentType(new StringBuilder(StringDecoder.decode("")).append(contentType).toString());
		}
		forward(StringDecoder.decode(""), req, res);
	}
	
	
	/**
	 * Failed checks and dispatch errors are logged and swallowed, so the caller gets no signal and
	 * the response may stay empty.
	 */
	protected void forward(String view, HttpServletRequest req, HttpServletResponse res) {
		
		if (req == null || res ==null){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		
		if (servlet == null){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		
		try {
			LoggingFW.log(10000, this, StringDecoder.decode("") + view);
			RequestDispatcher dispatcher = servlet.getServletConfig().getServletContext().getRequestDispatcher(view);
			if (dispatcher == null){
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				return;
			}
				
			String contentType = SettingsRegistry.getInstance().getValueOr(StringDecoder.decode(""), "");
			// The configured type applies only when no content type is set yet, so the type chosen
			// by renderWithContentType is kept.
			if (contentType.length() > 0 && res.getContentType() == null)
				res.setContentType(contentType);
	
			// Add security headers to the response. These headers are put here so that every forwarded
			// response includes the security related headers.
			setSecurityHeaders(req, res);
			// Headers must be set before this call, because the forwarded view may commit the
			// response.
			dispatcher.forward(req, res);

		} catch(IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + view +StringDecoder.decode("")+ ex.getMessage(), ex);
		} catch(ServletException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + view +StringDecoder.decode("")+ ex.getMessage(), ex);
		}
	}
	
	protected void writePlain(String s, HttpServletRequest req, HttpServletResponse res) {
		res.setContentType(StringDecoder.decode(""));
		res.setCharacterEncoding("");
		try {
			res.getWriter().println(s);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The attribute name here is a literal, unlike the decoded name used by renderWithContentType.
	 */
	protected void forwardToDefaultView(String msg, HttpServletRequest req, HttpServletResponse res){
		req.setAttribute("", msg);
		forward(defaultView, req, res);
	}
	
	protected void setSecurityHeaders(HttpServletRequest req, HttpServletResponse res){
		
		if(req.isSecure()){
			// Each header depends on a system property read on every call, so a changed property
			// affects the next response.
			if(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode(""))){
				res.setHeader(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(maxAgeSeconds).toString());
			}
		}
		
		if(System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))){
			res.setHeader(StringDecoder.decode(""),StringDecoder.decode(""));
		}
		 if(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode(""))){
			res.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		 
		 if(System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""))
				 .equals(StringDecoder.decode(""))){
			 res.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		 }
		 if(System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""))
				 .equals(StringDecoder.decode(""))){
			 res.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		 }
		 if(System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""))
				 .equals(StringDecoder.decode(""))){
			 res.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		 }
		
		 // Without braces both conditions guard setCustomHeader: the request must be secure and
		 // the property must match.
		 if(req.isSecure())
			 if(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
					 .equals(StringDecoder.decode("")))
				 setCustomHeader(res);
		 
		 // Applying the cached headers
		 ResponseHeaderCache.getInstance().applyHeaders(res);	
	}
	
	protected void writeUtf8(String s, HttpServletRequest req, HttpServletResponse res) {
		res.setContentType("");
		res.setCharacterEncoding("");
		
		try {
			res.getWriter().println(s);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    private void setCustomHeader(HttpServletResponse res) {
        String fingerSha512Hash = CertificateFingerprint.getInstance().getFingerprint();
        // The header is left out when the fingerprint is null or empty.
        if (null != fingerSha512Hash && fingerSha512Hash.length() > 0) {
            res.setHeader(StringDecoder.decode(""), fingerSha512Hash);
        }
    }

    /**
	 * Resolves the current user and logs the parameters of the request
	 */
	public void logRequest(HttpServletRequest req, HttpServletResponse res) {

		// User sources in rising priority: resolver or request parameter, then the request
		// attribute checked below.
		if (handler != null) {
			currentUser = handler.resolve(req);
		} else {
			currentUser = req.getParameter(StringDecoder.decode(""));
		}

		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			String value = req.getParameter(name);
            // Every parameter name and value is logged at level 10000.
            LoggingFW.log(10000, this, name + StringDecoder.decode("") + value);
		}
		
		String authUser = (String) req.getAttribute(StringDecoder.decode(""));
		if (authUser != null) {
			currentUser = authUser;
		}
        LoggingFW.log(10000, this, StringDecoder.decode("") + currentUser);
	}
	
	/**
	 * Copies the request parameters to the request attributes
	 */
	protected void copyParamsToAttributes(HttpServletRequest req) {
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// For parameters with several values getParameter gives only the first.
			req.setAttribute(name, req.getParameter(name));
		}
	}
	
	protected boolean hasParameter(String key, HttpServletRequest req) {
		String s = req.getParameter(key);
		// A value of only whitespace counts as absent.
		if (s == null || s.trim().length() == 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * The body is empty, so currentUser and other fields keep their values.
	 */
	public void reset(){
		
	}
}
