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

import unnamed.StringDecoder;

/**
 * This class helps with writing of HTML / XHTML that is common to all
 * servlets.
 * 
 */
public class ServletHelper {
	protected String			initParam;
	protected String			defaultView;
	protected String			requestOperation;
	protected HttpServlet		servlet;
	protected RequestResolver	operationFilter		= null;
	protected static final int	maxAgeSeconds		= 24 * 60 * 60 * Integer.parseInt( System.getProperty(StringDecoder.decode(""), ""));
	/**
	 * Forwards the incoming request and response to the next view.
	 * @param view the URI of the next view
	 * @param request
	 * @param response
	 */
	protected void dispatchView(String view, HttpServletRequest request, HttpServletResponse response) {
		forwardWithContentType(view, request, response, null);
	}
    protected void setSecurityHeaders(HttpServletRequest req, HttpServletResponse resp) {
    	// Each optional header is switched on by its own system property
    	if ( req.isSecure() && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			resp.setHeader(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(maxAgeSeconds).toString());
    	}
    	if ( System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
    		resp.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    	}
    	if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
    		resp.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    	}
    	if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
    		resp.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    	}
    	if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
    		resp.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    	}
    	if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
    		resp.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    	}
    	if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
        	// Only on HTTPS requests
    		if ( req.isSecure()) {
        		setFingerprintHeader(resp);
    		}
    	}
    	// Apply any additionally configured headers
    	ResponseHeaders.getInstance().applyHeaders(resp);
    }
    private void setFingerprintHeader(HttpServletResponse resp) {
		String fingerprint = CertificateFingerprint.getInstance().getFingerprint();
		if ( fingerprint != null && fingerprint.length() > 0) {
			resp.setHeader(StringDecoder.decode(""), fingerprint);
		}
    }
   	/**
	 * Forwards the incoming request and response to the next view.
	 * @param view the URI of the next view
	 * @param request
	 * @param response
	 * @param contentType content type of the next view
	 */
	protected void forwardWithContentType(String view, HttpServletRequest request, HttpServletResponse response, String contentType) {
		request.setAttribute(StringDecoder.decode(""), view);

		if ( contentType == null || contentType.trim().length() == 0) {
			response.setContentType(StringDecoder.decode(""));
		} else {
			response.setContentType(new StringBuilder(StringDecoder.decode("")).append(contentType).toString());
		}

		this.forwardToView(StringDecoder.decode(""), request, response);
	}

	/**
	 * Looks for a parameter (parameter value, not empty) from the request.
	 */
	protected boolean hasParameter(String param, HttpServletRequest request) {
		String tmp = request.getParameter(param);
		if (tmp == null || tmp.trim().length() == 0) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Log the content of the request parameters.
	 * @param request
	 * @param response
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void logRequestParameters(HttpServletRequest request, HttpServletResponse response) {
		String paramName;
		String paramValue;
		String actionName;

		// The name of the operation / action that we are trying to execute
		if ( this.operationFilter != null) {
			requestOperation = this.operationFilter.resolve(request);
		} else {
			requestOperation = request.getParameter(StringDecoder.decode(""));
		}
		// log the parameters
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			paramName = (String) names.nextElement();
			paramValue = request.getParameter(paramName);
			
			LoggingFW.log(10000, this, paramName + StringDecoder.decode("") + paramValue);
		}
       	actionName = (String) request.getAttribute(StringDecoder.decode(""));
       	if ( actionName != null) {
       		requestOperation = actionName;
       	}
		
		LoggingFW.log(10000, this, StringDecoder.decode("") + requestOperation);
	}

	/**
	 * Write the HTML to response
	 * @param html HTML to write
	 * @param servletRequest HTTP Servlet request object
	 * @param servletResponse HTTP Servlet response object
	 */
	protected void writeHtml(String html, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		servletResponse.setContentType(StringDecoder.decode(""));
		servletResponse.setCharacterEncoding("");

		try {
			servletResponse.getWriter().println(html);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void init() {
		
	}
	
	/**
	 * Removes the specified query parameter from the quesry string.
	 * 
	 * for example, given query string like:
	 * foo=1&bar=2&mary=goats
	 * removing bar=2 would result in:
	 * foo=1&mary=goats
	 */
	protected String removeQueryParam(String param, HttpServletRequest request) {
		String keyValue = param + StringDecoder.decode("");
		String queryString = request.getQueryString();
		String result = null;
		int start = queryString.indexOf(keyValue);
		int end = queryString.indexOf(StringDecoder.decode(""), start);
		if (start == -1) {
			// String not present in queryString
			result = queryString;
		} else if (end == -1) {
			// remove string runs to the end of the query string
			result = start == 0 ? "" : queryString.substring(0, start-1);
		} else if (start == 0) {
			// start of query string
			result = queryString.substring(end+1, queryString.length());
		} else {
			// middle of string
			result = queryString.substring(0, start-1) + queryString.substring(end, queryString.length());
		}
		return result;
	}

	/**
	 * Write the text
	 * @param servletRequest HTTP Servlet request object
	 * @param servletResponse HTTP Servlet response object
	 */
	protected void writeText(String text, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		servletResponse.setContentType("");

		try {
			servletResponse.getWriter().println(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Constructor
	 * @param servlet The servlet that is associated w this helper
	 */
	public ServletHelper(HttpServlet servlet) {
		this.servlet = servlet;
		this.initParam = servlet.getInitParameter(StringDecoder.decode(""));
		this.defaultView = "";
		String filterClass = StaticConfig.getInstance().getOperationFilterClass();
		if ( filterClass != null && filterClass.trim().length() > 0) {
			try {
				this.operationFilter = (RequestResolver) Class.forName(filterClass).newInstance();
			} catch ( Exception e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
				this.operationFilter = null;
			}
		}
	}

	/**
	 * Forwards the incoming request and response to the next view.
	 * @param view the URI of the next view
	 * @param request
	 * @param response
	 */
	protected void forwardToView(String view, HttpServletRequest request, HttpServletResponse response) {
		RequestDispatcher requestDispatcher;
		if (request == null || response == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		if (servlet == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		try {
			LoggingFW.log(10000, this, StringDecoder.decode("") + view);
			requestDispatcher = servlet.getServletConfig().getServletContext().getRequestDispatcher(view);
			if (requestDispatcher == null) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				return;
			}

			// If the default content type was set in the configuration and a content type was not already
			// established, set it now
			String contentType = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
			if (contentType.length() > 0 && response.getContentType() == null) {
				response.setContentType(contentType);
			}
			// Test for security headers
			setSecurityHeaders(request, response);

			requestDispatcher.forward(request, response);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + view + StringDecoder.decode("") + e.getMessage(), e);
		} catch (ServletException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + view + StringDecoder.decode("") + e.getMessage(), e);
		}
	}
	/**
	 * Write the text plain output to response
	 * @param text text to write
	 * @param servletRequest HTTP Servlet request object
	 * @param servletResponse HTTP Servlet response object
	 */
	protected void writeTextPlain(String text, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		servletResponse.setContentType("");
		servletResponse.setCharacterEncoding("");

		try {
			servletResponse.getWriter().println(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards to the default view.
	 * @param message message to set as a request attribute
	 * @param request
	 * @param response
	 */
	protected void forwardDefault(String message, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("", message);
		forwardToView(this.defaultView, request, response);
	}

	/**
	 * Copies all parameters from the request to the request as attributes, so that we can access the attributes
	 * Later
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected void copyParametersToAttributes(HttpServletRequest request) {
		String paramName;
		Enumeration e = request.getParameterNames();
		
		while ( e.hasMoreElements() ) {
	       paramName = (String)e.nextElement(); 
	       request.setAttribute(paramName, request.getParameter(paramName));
	    }
	}
}
