package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseRequestHandler2  {

	/** This servlet is using this handler */
	protected HttpServlet servlet = null;
	
	/** Value of the init parameter */
	protected String initParam = null;
	
	/** Default view path used by forwardToDefault */
	protected String defaultView = null;
	
	/** Extract a string on which the operations will take place. The value is saved in parameter operation */
	protected RequestKeyExtractor operationFilter = null;
	/**
	 * Current value of the operation. By default null value. A handler can ignore the filter and initialize this
	 * variable to suit their needs 
	 */
	protected String operation;
	
	protected static final int maxAgeSeconds = 86400 * Integer.parseInt(System.getProperty(unnamed.I.d(""), ""));
	
	public void init () {
		// Override
	}
	
	/**
	 * Creates the handler for the given servlet and loads the optional operation filter class
	 * @param httpServlet
	 */
	public BaseRequestHandler2 (HttpServlet httpServlet) {
		servlet = httpServlet;
		initParam = httpServlet.getInitParameter (unnamed.I.d(""));
		defaultView = "";
		
		String keyExtractorClass = StaticConfig.getInstance().getOperationFilterClass ();
		if ( keyExtractorClass != null &&  keyExtractorClass.trim().length() > 0) {
			try {
				operationFilter = (RequestKeyExtractor) Class.forName(keyExtractorClass).newInstance();
			} catch (Exception e) {
				LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage(), e);
				operationFilter = null;
			}
		}

	}

	/** 
	 * Determine what this servlet needs to do, using the operation filter if one is configured,
	 * otherwise a request parameter.  
	 */	
	public void readOperation (HttpServletRequest request, HttpServletResponse response) {
		if (operationFilter != null ) {
			operation = operationFilter.extractKey(request);

		} else {
			operation = request.getParameter (unnamed.I.d(""));
		}
		
		// Print request parameters for debugging purposes
		for (Enumeration e= request.getParameterNames(); e.hasMoreElements(); ) {
			String name = (String) e.nextElement();
			String value = request.getParameter(name);
			LoggingFW.log(10000, this, name + unnamed.I.d("") + value);
		}
		
		// If the request carries this attribute with a non-null value, the operation takes that value
		String op = (String) request.getAttribute(unnamed.I.d(""));
		if (op != null)
			operation = op;

		LoggingFW.log(10000, this, unnamed.I.d("") + operation);
	}
	

	/** 
	 * Copies request parameter to request attribute
	 */
	protected void copyParametersToAttributes (HttpServletRequest request)
	{
		Enumeration en;
		for (en = request.getParameterNames(); en.hasMoreElements(); ) {
			String name = (String) en.nextElement();
			request.setAttribute(name, request.getParameter(name));
		}		
	}
	
	/**
	 * Sets security and other headers
	 * @param response
	 */
	protected void setSecurityHeaders (HttpServletRequest request, HttpServletResponse response) {

		// Each optional header is enabled by its own system property
		if (request.isSecure() 
				&& System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equals(unnamed.I.d(""))) {
			response.setHeader(unnamed.I.d(""), unnamed.I.d("") + maxAgeSeconds);
		}

		if (System.getProperty(unnamed.I.d(""), "").equals(unnamed.I.d(""))) {
			response.setHeader(unnamed.I.d(""), unnamed.I.d(""));
		}

		if (System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equals(unnamed.I.d(""))) {
			response.setHeader(unnamed.I.d(""), unnamed.I.d(""));
		}

		if (System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equals(unnamed.I.d(""))) {
			response.setHeader(unnamed.I.d(""), unnamed.I.d(""));
		}

		if (System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equals(unnamed.I.d(""))) {
			response.setHeader(unnamed.I.d(""), unnamed.I.d(""));
		}

		if (System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equals(unnamed.I.d(""))) {
			response.setHeader(unnamed.I.d(""), unnamed.I.d(""));
		}		
		
		if (request.isSecure()
				&& System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equals(unnamed.I.d("")))
			this.addFingerprintHeader(response);
		
		HeaderConfig.getInstance().addHeaders(response);
	}
	
	/**
	 * Renders the template and sets the response content-type
	 * @param templateFile
	 * @param request
	 * @param response
	 */
	protected void renderTemplate (String templateFile, HttpServletRequest request, HttpServletResponse response, String contentType) {
		request.setAttribute(unnamed.I.d(""), templateFile);
		
		if (contentType == null || contentType.trim().length() == 0)
			response.setContentType(unnamed.I.d(""));
		else
			response.setContentType(unnamed.I.d("") + contentType);
		
		// Render the template
		forwardTo (unnamed.I.d(""), request, response);		
	}
	
	/**
	 * Stores the view in the request and forwards to the default view.
	 */
	protected void forwardToDefault (String view, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute ("", view);
		forwardTo (defaultView, request, response);
	}
	
	/**
	 * Uses default template.
	 * @param view
	 * @param request
	 * @param response
	 */
	protected void renderDefault (String view, HttpServletRequest request, HttpServletResponse response) {
		renderTemplate(view, request, response, null);
	}
	
	/**
	 * Calls the request dispatcher to forward the request and the response to the path for rendering.
	 */
	protected void forwardTo (String path, HttpServletRequest request, HttpServletResponse response) {
		if (request == null || response == null) {
			LoggingFW.log (40000, this, unnamed.I.d(""));
			return;
		}
		
		if (servlet == null) {
			LoggingFW.log(40000, this, unnamed.I.d(""));
			return;
		}
		try {
			LoggingFW.log(10000, this, unnamed.I.d("") + path);

			RequestDispatcher disp = servlet.getServletConfig().getServletContext().getRequestDispatcher(path);
			
			if (disp == null) {
				LoggingFW.log(10000, this, unnamed.I.d(""));
				return;
			}

			// If global value for content type is specified and value is not set, then set it
			// Maintain current value of content type
			String contentType = AppConfig.getInstance().getStringValue(unnamed.I.d(""), "");
			if (contentType.length() > 0 && response.getContentType() == null)
				response.setContentType(contentType);

			
			setSecurityHeaders (request, response);
			
			//forward
			disp.forward(request, response);
			
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, unnamed.I.d("") + path + unnamed.I.d("") + ioe.getMessage(), ioe);
		} catch (ServletException se) {
			LoggingFW.log(40000, this, unnamed.I.d("") + path + unnamed.I.d("") + se.getMessage(), se);
		}		
	}

	/**
	 * Returns true if given parameter exists and holds non null value
	 * @param key
	 * @param request
	 * @return boolean
	 */
	protected boolean hasParameter (String key, HttpServletRequest request) {
		String value = request.getParameter(key);
		if ( value == null || value.trim().length() == 0)
			return false;
		return true;
	}
	
	/**
	 * Strip a query parameter from a query string
	 * @param key
	 * @param request
	 * @return the query string without the parameter
	 */
	protected String stripQueryParam (String key, HttpServletRequest request) {
		key = key + unnamed.I.d("");
		String retVal = request.getQueryString();
		String queryString = retVal;
		
		int equalLocation = queryString.indexOf (key);
		int firstAmpersandLocation = queryString.indexOf (unnamed.I.d(""), equalLocation);
		
		if (equalLocation == -1) {
			return retVal;
		} else {
			if (firstAmpersandLocation == -1) {
				// The parameter was the only one
				if (equalLocation == 0)
					return "";
				retVal = queryString.substring(0, equalLocation -1);
				return retVal;
			}
		}
		
		if  (equalLocation == 0 ) {		
			retVal = queryString.substring (firstAmpersandLocation + 1, queryString.length());
			return retVal;
		} 

		String firstPart = queryString.substring (0, equalLocation -1);
		String secondPart = queryString.substring (firstAmpersandLocation, queryString.length());
		retVal = firstPart + secondPart;
		return retVal;
	}
	
	/**
	 * Streams the given data after setting content type and character encoding
	 * @param s
	 * @param request
	 * @param response
	 */
	protected void writeEncoded (String s, HttpServletRequest request, HttpServletResponse response) {
		
		response.setContentType (unnamed.I.d(""));
		response.setCharacterEncoding("");
		try {
			response.getWriter().println(s);
	 	} catch ( IOException e ) {
	 		e.printStackTrace();
	 	}
	} 
	
	/**
	 * Writes raw data
	 * @param s
	 * @param request
	 * @param response
	 */
	protected void writeRaw (String s, HttpServletRequest request, HttpServletResponse response) {
		
		response.setContentType ("");
		try {
			response.getWriter().println(s);
	 	} catch ( IOException e ) {
	 		e.printStackTrace();
	 	}
	}
	
	/**
	 * Writes plain data
	 * @param s
	 * @param request
	 * @param response
	 */
	protected void writePlain (String s, HttpServletRequest request, HttpServletResponse response) {
		
		response.setContentType ("");
		response.setCharacterEncoding("");
		try {
			response.getWriter().println(s);
	 	} catch ( IOException e ) {
	 		e.printStackTrace();
	 	}
	} 	
	
	/**
	 * Provides a fingerprint of the SSL certificate via an HTTP header that can be used by some clients to make
	 * sure that the server is who it says it is and not a "man in the middle". Note that all clients may not be smart
	 * enough to handle this header
	 */
	private void addFingerprintHeader(HttpServletResponse response) {
		String f = CertFingerprint.getInstance().getFingerprint();
		if (f != null && f.length() > 0) {
			response.setHeader(unnamed.I.d(""), f);
		}
	}

}
