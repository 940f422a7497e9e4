package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the per-session workers. The operation field is overwritten by each call to
 * processRequest.
 */
public class Worker {

	protected HttpServlet servlet; // Reference to the servlet which loaded us
	protected String operation; // What operation to perform
	protected String xmlMsgDTDPath;
	protected String errorMsgFile; // Error page filename
	protected OperationFilter operationFilter = null;


	/**
	 * Constructor to initialize global variables
	 *
	 * @param servlet
	 *            A reference to the servlet that created this worker
	 */
	public Worker(HttpServlet servlet) {
		this.servlet = servlet;
		// Null when the servlet has no "DtdPath" init parameter.
		xmlMsgDTDPath = servlet.getInitParameter("DtdPath");

		errorMsgFile = "/GenericError.jsp"; // Set the error page

		String operationFilterName;

		/*
		 * Load the operation filter
		 */
		if ((operationFilterName = StaticConfig.getInstance().getOperationFilterClass()) != null && operationFilterName.trim().length() > 0) {
			try {
				// The class needs a public no-arg constructor and must implement OperationFilter.
				// Any failure is logged and leaves the filter null.
				operationFilter = (OperationFilter) Class.forName(operationFilterName).newInstance();
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to load operation filter class. " + e.getMessage(), e);
				operationFilter = null;
			}
		}

	}

	/**
	 * Shutdown the servlet
	 */
	public void destroy() {
	}

	/**
	 * Dispatch the HTTP request to a JSP file
	 *
	 * @param jspFile
	 *            The JSP file name
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 * @param response
	 *            Reference to HttpServletResponse object received from the
	 *            servlet engine
	 */
	protected void dispatchToJSP(String jspFile, HttpServletRequest request, HttpServletResponse response) {
		RequestDispatcher dispatcher;
		ServletContext sc;

		// These guards log and return without writing anything to the response.
		if (request == null || response == null) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP: Either request or response is null");
			return;
		}

		if (servlet == null) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP: servlet object is null");
			return;
		}


		try {
			LoggingFW.log(10000, this, "Dispatching to " + jspFile);
			sc = servlet.getServletConfig().getServletContext();
			// The path must start with "/" relative to the context root, otherwise the dispatcher
			// may be null.
			dispatcher = sc.getRequestDispatcher(jspFile);
			if (dispatcher == null) {
				LoggingFW.log(10000, this, "Inside dispatchToJSP: RequestDispatcher is null. Check if the file name begin with a slash in the calling function.");
				return;
			}

			// Forward and JSP failures are only logged; the caller is never told the dispatch
			// failed.
			dispatcher.forward(request, response);
			return;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP. File name = " + jspFile + ". Message = " + e.getMessage(), e);
		} catch (ServletException e) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP. File name = " + jspFile + ". Message = " + e.getMessage(), e);
		}

	}

	/**
	 * Generate an error message and display it
	 *
	 * @param msg
	 *            The error message to be displayed
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 * @param response
	 *            Reference to HttpServletResponse object received from the
	 *            servlet engine
	 */
	protected void displayError(String msg, HttpServletRequest request, HttpServletResponse response) {
		// GenericError.jsp reads "errorMsg". Handlers pass HTML here, from
		// WorkerHandler.displayError.
		request.setAttribute("errorMsg", msg);
		dispatchToJSP(errorMsgFile, request, response);
	}

	/**
	 * A simple function to display plain text to the HTTP client
	 *
	 * @param msg
	 *            The text message to be displayed
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 * @param response
	 *            Reference to HttpServletResponse object received from the
	 *            servlet engine
	 */
	protected void displayPlainText(String msg, HttpServletRequest request, HttpServletResponse response) {
		PrintWriter writer;

		// The content type is set before getWriter, because the writer's encoding is fixed once
		// the writer is obtained.
		response.setContentType("text/plain");

		try {
			writer = response.getWriter();
			writer.println(msg);
		} catch (IOException e) {
			// Write failures go only to stderr, not to AppLogger.
			e.printStackTrace();
		}

	}

	/**
	 * Generate an XML message and display it
	 *
	 * @param msg
	 *            The XML message to be displayed
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 * @param response
	 *            Reference to HttpServletResponse object received from the
	 *            servlet engine
	 */
	protected void displayXMLMessage(String msg, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("MsgString", msg);
		dispatchToJSP("/XMLMessage.jsp", request, response);
	}

	/**
	 * Writes the text (HTML, JSON) to the HTTP client as it is
	 */
	protected void displayRaw(String msg, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.getWriter().print(msg);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Displays the XML message like displayXMLMessage; the XML page gets the header as "MsgHeader"
	 */
	protected void displayXmlWithHeader(String msg, HttpServletRequest request, HttpServletResponse response, String header) {
		request.setAttribute("MsgHeader", header);
		displayXMLMessage(msg, request, response);
	}

	/**
	 * This function forwards parameters to the JSP page so that they can be
	 * pre-filled in text boxes etc.
	 *
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 */

	protected void forwardParams(HttpServletRequest request) {
		Enumeration e;
		String name;

		e = request.getParameterNames();
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			// Only the first value of a multi-valued parameter is copied. An existing attribute
			// with the same name is overwritten.
			request.setAttribute(name, request.getParameter(name));
		}
	}

	/**
	 * This function extracts the query string from HttpServletRequest object
	 * after removing a specific parameter
	 *
	 * @param parameterName
	 *            Parameter name that need to be removed from query string
	 * @param request
	 *            HttpServletRequest object received from the servlet engine
	 * @return The query string without the parameter
	 */
	protected String getQueryString(String parameterName, HttpServletRequest request) {
		String qs;
		String param;
		int i, j;

		param = parameterName + "=";
		qs = request.getQueryString();
		// Example: "a=1&id=5&b=2" without "id" gives i=4 and j=8, and the result is "a=1&b=2".
		// "a=1&id=5" gives "a=1", and "id=5&b=2" gives "b=2".
		i = qs.indexOf(param); // Find where parameter name
		j = qs.indexOf("&", i); // Find end of parameter data

		if (i == -1) { // If can not find then nothing to do
			return qs;
		}

		if (j == -1) {
			// the parameter we are trying to remove is at the end,
			// remove & and parameter from query string
			if (i == 0) {
				// it is also the only parameter
				return "";
			}
			// Using i - 1 also drops the "&" in front of the removed parameter.
			return qs.substring(0, i - 1);
		} else if (i == 0) {
			// The parameter that needs to be removed is the 1st parameter
			// hence removing from 0 to j
			return qs.substring(j + 1, qs.length());
		} else {

			// Remove parameter from query string
			return qs.substring(0, i - 1) + qs.substring(j, qs.length());
		}
	}

	/**
	 * Process the HTTP request by obtaining the operation code from the
	 * servlet's parameter
	 *
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 * @param response
	 *            Reference to HttpServletResponse object received from the
	 *            servlet engine
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response) {
		String op;

		if (operationFilter != null) {
			// A configured filter replaces the "operation" parameter entirely. The
			// "overwriteOperator" attribute below wins over both.
			operation = operationFilter.filter(request);
		} else {
			operation = request.getParameter("operation");
		}

		if ((op = (String) request.getAttribute("overwriteOperator")) != null) {
			operation = op;
		}
		LoggingFW.log(10000, this, "New request received. Operation = " + operation);
	}

	/**
	 * This function checks if the specified parameter was sent by the HTTP
	 * request and it is not empty and null string.
	 *
	 * @param pname
	 *            Name of the parameter to be searched
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 *
	 * @return true if the parameter exists and non null, false otherwise
	 */
	protected boolean validateField(String pname, HttpServletRequest request) {
		String pval;

		pval = request.getParameter(pname);
		// A value of only whitespace counts as missing.
		if (pval == null || pval.trim().length() == 0) {
			return false;
		}

		return true;

	}
}
