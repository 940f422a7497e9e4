package com.velronia.sljunction.webapp.helper;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for servicing requests for the application.
 */   

public class Worker {

	// Use this object to reference the methods that belong to the servlet.
	protected HttpServlet servlet;
	
	/**
	 * Identifies the operation to be handled by the worker. 		
	 * 
	 */
	protected String operation;

	/** Path of the DTD used by the XML message page, taken from the DtdPath init parameter **/
	protected String xmlMsgDTDPath;

	/**
	 * Name of the JSP file that must be displayed in case of a failure. 		
	 */
	protected String errorMsgFile;

	/** 
	 * HttpServletRequest. 
	 */
	protected HttpServletRequest request;

	/**
	 *  This is the HttpServletResponse object. 
	 */
	protected HttpServletResponse response;

	/**
	 *  This is the constructor 
	 */
	public Worker(HttpServlet servlet) {
		this.servlet= servlet;
		xmlMsgDTDPath = servlet.getInitParameter("DtdPath");
		errorMsgFile = "/ErrorMsg.jsp";
	}
	

	public void destroy(){}
	
	/**
	 * Dispatches the current request to the specified jsp file. This request is forwarded
	 * to that servlet, which is acts the servlet container. 
	 * @param 		fileName	The name of the JSP file to which the request object is to be dispached. 
	 * 
	 */
	protected void dispatchToJSP(String fileName) {
		if ( request != null && response != null ) {
			if (servlet == null) {
				LoggingFW.log(40000, this, "Inside dispatchToJSP: servlet object is null");
				return;
			}
			
			try {
				LoggingFW.log(10000, this, (new StringBuffer()).append("Dispatching to ").append(fileName).toString());
				RequestDispatcher reqDisp =  servlet.getServletConfig().getServletContext().getRequestDispatcher(fileName);

				if (reqDisp == null ) {
					LoggingFW.log(10000, this, "Inside dispatchToJSP: RequestDispatcher is null. Check if the file name begin with a slash in the calling function.");
					return;
				}
				reqDisp.forward(request, response);
			}
			catch ( IOException io) {
				LoggingFW.log(40000, this, (new StringBuffer()).append("Inside dispatchToJSP. File name = ").append(fileName).append(". Message = ").append( io.getMessage()).toString(), io);
			}
			catch ( ServletException se) {
				LoggingFW.log(40000, this, (new StringBuffer()).append("Inside dispatchToJSP. File name = ").append(fileName).append(". Message = ").append( se.getMessage()).toString(), se);
			}
		}
		else {
			LoggingFW.log(40000, this, "Inside dispatchToJSP: Either request or response is null");
		}
	}
	
	/**
	 * This method is a convenience method that sends the message passed as an argument to the
	 * error JSP file named by errorMsgFile.
	 * @param msg		<code>String</code> denoting the error message to be displayed. 
	 */
	protected void displayError(String msg) {
		request.setAttribute("errorMsg",msg);
		dispatchToJSP(errorMsgFile);
		
	}

	/**
	 * Sends the string specified as an argument to the calling application. This method is called 
	 * by clients where the response is parsed out by the client. The MIME type of the response is
	 * set to text/plain by this action. 
	 * @param msg		<code>String</code> denoting the string to be sent to the client. 
	 */
	protected void displayPlainText(String msg) {
		response.setContentType("text/plain");
		PrintWriter out = null;
		try {
			out = response.getWriter();
			out.println(msg);
		}
		catch (IOException ioe ) {
			ioe.printStackTrace();
		}
	}
	
	

	/**
	 * This method is a convenience method that sends the message passed as an argument to the
	 * /XMLMessage.jsp page with the appropriate message lookup information. 
	 * @param msgNo			String denoting the message number to look up in the XML File.
	 * @param msgString		String denoting the message text. 
	 */
	protected void displayXMLMessage (String msgNo, String msgString) {
		request.setAttribute("MsgNo", msgNo);
		request.setAttribute("MsgString", msgString);
		request.setAttribute("dtdPath", xmlMsgDTDPath);
		dispatchToJSP("/XMLMessage.jsp");
	}
	
	/**
	* This method will forward all the parameters from a request to the request attribute. 
	*/
	protected void forwardParams() {
		String name;
		for (Enumeration e= request.getParameterNames(); e.hasMoreElements();) {
			name = (String)e.nextElement();
			request.setAttribute(name,request.getParameter(name));
		}
	}
	
	/**
	 * This method is used to generated the Query String so that the Lookup Page can 
	 * have a back button like functionality. The query string is formed using the 
	 * parameters that were passed in the current request. 
	 * 
	 * @param except			A <code>String</code> denoting the value that is to be excluded
	 * 							from the query string. Usually it is the field name getting 
	 * 							value from the lookup page. 
	 * 
	 */
	protected String getQueryString(String except) {
		except = (new StringBuffer()).append(except).append("=").toString();
		String queryStr = request.getQueryString();
		int startPos = queryStr.indexOf(except);
		int endPos = queryStr.indexOf("&", startPos);
		if ( startPos == -1) { 
			return queryStr;
		}
		else if ( endPos == -1 ) {
			return startPos == 0 ? "" : queryStr.substring(0, startPos - 1);
		}
		else if ( startPos == 0 ) {
			return queryStr.substring(endPos+1,queryStr.length());
		}
		else {
			return (new StringBuffer()).append(queryStr.substring(0, startPos - 1)).append(queryStr.substring(endPos,queryStr.length())).toString();
		}
	}

	/**
	 * This is the method where the servlet forwards the request that needs
	 * processing. The child classes must implement this method in their own
	 * definitions.
	 */
	public void processRequest() { 
		// Invoked by the control servlet. The action for the operation must be implemented
		operation = request.getParameter("operation");
		if ( operation == null ) {
			operation = "0";
			LoggingFW.log(10000, this, "Operation was null and now set to 0");
		}
		LoggingFW.log(10000, this, (new StringBuffer()).append("New request received. Operation = ").append(operation).toString());
	}
	
	/**
	 * Sets the request Object. 
	 * @param request		<code>HttpServletRequest</code> object that contains the incoming request. 
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Sets the response Object. 
	 * @param response		<code>HttpServletResponse</code> object that contains the incoming response. 
	 */
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}
	
	

	/**
	 * This method will return true if the value correcsponding to this field name 
	 * is not-null and has at least one character in it after the trim has been performed
	 * on it. 
	 * @param fieldName		<code>String</code> The name of the field to validate. 
	 */
	protected boolean validateField(String fieldName) {
		String fieldValue = request.getParameter(fieldName);
		if ( fieldValue == null || fieldValue.trim().length() == 0 ) {
			return false;
		}
		else return true;
	}
	
	
	
}
