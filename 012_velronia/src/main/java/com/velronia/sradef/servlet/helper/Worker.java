package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Worker class is the base worker class.
 */
public class Worker {

	/**
	 * Reference to Servlet object or FrontController object
	 */
	protected HttpServlet servlet;
	
	/**
	 * Name of the current operation
	 */
	protected String operation;
		
	/** 
	 * Path of the DTD, read from the servlet's 'DtdPath' init parameter
	 */
	protected String xmlMsgDTDPath;
	
	/**
	 * File that displays error messages
	 */
	protected String errorMsgFile;
	
	/**
	 * Operation filter allows a chance to do something with the request before selecting one of the
	 * handlers. It determines the operation name instead of the 'operation' request parameter.
	 */
	protected OperationFilter operationFilter = null;

	/**
	 * Constructor which accepts servlet object as an input
	 * @param servlet
	 */
	public Worker(HttpServlet servlet) {
		this.servlet = servlet;
		// This is null when the servlet has no DtdPath init parameter.
		xmlMsgDTDPath = servlet.getInitParameter("DtdPath");
		errorMsgFile = "/GenericError.jsp";
		// The filter is loaded once per worker. If loading fails, the worker falls back to the
		// "operation" request parameter.
		String className = StaticConfig.getInstance().getOperationFilterClass();
		if (className != null && className.trim().length() > 0) {
			try {
				operationFilter = (OperationFilter)Class.forName(className).newInstance();
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to load operation filter class. " + e.getMessage(), e);
				operationFilter = null;
			}
		}
	}

	public void destroy() {
	}
	
	/**
	 * Dispatches current request to a JSP 
	 * 
	 * @param target is the file name that will handle this request
	 * @param req is the HttpServletRequest object
	 * @param resp is the HttpServletResponse object
	 */
	protected void dispatchToJSP(String target,
								HttpServletRequest req,
								HttpServletResponse resp) {

		if (req == null || resp == null) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP: Either request or response is null");
			return;
		}
		
		if (servlet == null) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP: servlet object is null");
			return;
		}

		try {
			LoggingFW.log(10000, this, "Dispatching to " + target);
			
			RequestDispatcher rd =
				servlet.getServletConfig().getServletContext().getRequestDispatcher(target);

			// When no dispatcher is returned, the method only logs; nothing is written to the
			// response.
			if (rd == null) {
				LoggingFW.log(10000, this, "Inside dispatchToJSP: RequestDispatcher is null. Check if the file name begin with a slash in the calling function.");
				return;
			}
			// The configured value is passed whole to setContentType, and only when no content
			// type is set yet. A type set earlier, such as text/xml from displayXMLMessage, is
			// kept.
			String charsetToPutForAllHTMLFiles = AppConfig.getInstance().getStringValue("default.charset.for.html", "");
			if (charsetToPutForAllHTMLFiles.length() > 0) {
				if (resp.getContentType() == null) {
					resp.setContentType(charsetToPutForAllHTMLFiles);
				}
			}
			// Forwarding failures are logged and not rethrown to the caller.
			rd.forward(req, resp);
		} catch (IOException ie) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP. " + "File name = " + target + ". Message = " + ie.getMessage(), ie);
		} catch (ServletException se) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP. " + "File name = " + target + ". Message = " + se.getMessage(), se);
		}
	}

	/**
	 * Calls the generic error page to display a nicely formatted error when the user enters 
	 * some improper information and clicks a button
	 * 
	 * @param errorMsg is the error message to be displayed
	 * @param req is the HttpServletRequest object
	 * @param resp is the HttpServletResponse object
	 */
	protected void displayError(
		String errorMsg,
		HttpServletRequest req,
		HttpServletResponse resp) {

		req.setAttribute("errorMsg", errorMsg);
		dispatchToJSP(errorMsgFile, req, resp);
	}

	/**
	 * Displays and error message as a plain text
	 * @param errorMsg
	 * @param req
	 * @param resp
	 */
	protected void displayPlainText(
			String errorMsg,
			HttpServletRequest req,
			HttpServletResponse resp) {
			
			resp.setContentType("text/plain");
			try {
			PrintWriter out = resp.getWriter();
			out.println(errorMsg);
		
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	/**
	 * This routine can be called to display messages that are of XML type
	 * 
	 * @param xml which is the message to show
	 * @param req is the HttpServletRequest object
	 * @param resp is the HttpServletResponse object
	 */
	protected void displayXMLMessage(String xml,
		HttpServletRequest req,
		HttpServletResponse resp) {
		
		displayXMLMessage(xml, req, resp, null);
	}
		
	/**
	 * This routine can be called to display messages that are of XML type
	 * 
	 * @param xml which is the message to show
	 * @param req is the HttpServletRequest object
	 * @param resp is the HttpServletResponse object
	 * @param charSet optional character set of the response
	 */
	protected void displayXMLMessage(String xml,
		HttpServletRequest req,
		HttpServletResponse resp, String charSet) {
		
		req.setAttribute("MsgString", xml);
		
		// A null or blank charset yields plain "text/xml".
		if (charSet != null && charSet.trim().length() != 0) {
			resp.setContentType("text/xml;charset=" + charSet);
		} else {
			resp.setContentType("text/xml");
		}
		dispatchToJSP("/XMLMessage.jsp", req, resp);
	}
	
	/**
	 * Forwards current HTTP parameters as attributes. Useful when the parameters sent
	 * by the browser (using GET or POST) need to be displayed on the web page along with
	 * other information as well
	 * 
	 * @param req represents the HttpServletRequest
	 */
	protected void forwardParams(HttpServletRequest req) {
		Enumeration enums = req.getParameterNames();
		while (enums.hasMoreElements()) {
			String name = (String) enums.nextElement();
			// Only the first value of a multi-valued parameter is copied, and it replaces any
			// attribute with the same name.
			req.setAttribute(name, req.getParameter(name));
		}
	}
	
	/**
	 * Returns the query string after removing the specified parameter e.g., id
	 * input  - qry = "id=900&ty=50"
	 * output - qry = "ty=50"
	 * 
	 * @param name
	 * @param req
	 * @return returns query string
	 */
	protected String getQueryString(String name, HttpServletRequest req) {
		/**
		 * Below code is not_really_perfect, because
		 * it does not account for [.*]name=.* pattern
		 * i.e. ty=50&ty=90&x=90&ty=true
		 */
		name = name + "=";
		// The request must carry a query string.
		String qry = req.getQueryString();
		int indFrom = qry.indexOf(name);
		int indTo = qry.indexOf("&", indFrom);
		
		// If the param is not found, indFrom = -1
		if (indFrom == -1) {
			// qry remains the same
		} 
		// Last param (or the only one)
		else if (indTo == -1) {
			// For example, "ty=50&id=900" becomes "ty=50", and "id=900" alone becomes "".
			qry = indFrom == 0 ? "" : qry.substring(0, indFrom - 1); 
		}
		//First param
		else if (indFrom == 0) {
			// For example, "id=900&ty=50" becomes "ty=50".
			qry = qry.substring(indTo + 1, qry.length());
		}
		else {
			// For example, "a=1&id=9&b=2" becomes "a=1" + "&b=2", giving "a=1&b=2".
			qry = qry.substring(0, indFrom - 1) + qry.substring(indTo, qry.length());
		}

		return qry;
	}
	
	/**
	 * Processes the request received from the client. This method is called whenever a requests
	 * comes from a client. It determines the name of the operation to perform.
	 * 
	 * @param req is the HttpServletRequest object
	 * @param resp is the HttpServletResponse object
	 */
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) {
		if (this.operationFilter != null) {
			// A filter replaces the "operation" parameter entirely, and overwriteOperator below
			// overrides both.
			operation = this.operationFilter.filter(req);
		} else {
			operation = req.getParameter("operation");
		}

		// If this is a fake operation, then determine op from request attribute
		String fakeOP = (String)req.getAttribute("overwriteOperator");
		if (fakeOP != null) {
			operation = fakeOP;
		}

		LoggingFW.log(10000, this, "New request received. Operation = " + operation);
	}

	/**
	 * Verifies whether the input field contains a value or it was blank.
	 * 
	 * @param nameField is the name of the field to be examined
	 * @param req is the HttpServletRequest object
	 */
	protected boolean validateField(String nameField, HttpServletRequest req) {
		String value;
		// A value made only of whitespace counts as blank.
		if ((value = req.getParameter(nameField)) == null
			|| value.trim().length() == 0) {
			return false;
		}
		return true;
	}

}
