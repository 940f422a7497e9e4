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
 * Common functions for servlets.
 */
public class BaseServlet {
 
	// Determines which operation to perform from the request, if configured
	protected RequestKeyResolver operationFilter=null;

	// Place the servlet implementing this class here.
  protected HttpServlet servlet;
  
  // The operation to perform
  protected String operation;
  
  // The page used when forwarding with data
  protected String page;
  
  // Header max age
  protected static final int maxAge = 60*60*24* Integer.parseInt(System.getProperty(unnamed.G.L(""), ""));
  
  // Initialization parameter from web.xml
  protected String initParam;
  
	/**
	 * Called once, after the servlet is instantiated.
	 */
	public void init() {
		
	}
	
	/**
	 * Resolves the operation to perform and logs the request parameters.
	 */
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
	  String paramName=null;

	  // Lookup the operation based on a given key
	  if (operationFilter!=null) {
	    operation=operationFilter.resolveKey(request);
	  } else {
  		// Locate operation based on the request parameter
  		operation=request.getParameter(unnamed.G.L(""));
	  }
	  
		// Log all parameters
		for (@SuppressWarnings("unchecked")
		Enumeration<String> enm=request.getParameterNames(); enm.hasMoreElements(); ) {
		  paramName=enm.nextElement();

		  LoggingFW.log(10000, this, paramName + unnamed.G.L("") + request.getParameter(paramName));
		}

		// Operation may be set by the component that created this request
		paramName=(String) request.getAttribute(unnamed.G.L(""));
		if (paramName!=null) operation=paramName;	

		LoggingFW.log(10000, this, unnamed.G.L("") + operation);
	}


	/**
	 * Function helper to determine if a parameter exists in the request.
	 * @param param
	 * @param request
	 * @return
	 */
	protected boolean hasParameter(String param, HttpServletRequest request) {
		String paramVal=request.getParameter(param);

		if (paramVal==null || paramVal.trim().length()==0) {
			return false;
		}

		return true;
	}
		

	/*==================================================
	 * Returns the query string without the given parameter.
	 *==================================================*/
	protected String removeParameter(String parameterToRemove, HttpServletRequest request) {
		parameterToRemove = parameterToRemove +unnamed.G.L("");
		String queryString = request.getQueryString();
		String returnString = queryString;
		int beginIndex = queryString.indexOf(parameterToRemove);
		int endIndex = queryString.indexOf(unnamed.G.L("") , beginIndex); 

		if (beginIndex == -1) // i.e. string was not found
			return returnString; // return the query string itself
		else {
			if (endIndex == -1) { // i.e the parameter is the last parameter
				if (beginIndex == 0) // i.e. the parameter is the only parameter
					return "";
				return queryString.substring(0, beginIndex -1); // don't include the ampersand, query string = beginning to (beginIndex - 1)
			}
			else if (beginIndex == 0) // i.e. the parameter is the first parameter
				return queryString.substring(endIndex+1, queryString.length()); // don't include the ampersand from end index
			else
				return queryString.substring(0, beginIndex -1)  + queryString.substring(endIndex, queryString.length());
		}
	}
	
	/**
	 * Simple rendering for pages that do not take any data as input
	 * @param pageToRender
	 */
	protected void render(String pageToRender, HttpServletRequest request, HttpServletResponse response) {
		renderWithType(pageToRender, request, response, null);
	}

	protected void copyParametersToAttributes(HttpServletRequest request)
    {
        String param;
        for (@SuppressWarnings("unchecked")
		Enumeration<String> e= request.getParameterNames(); e.hasMoreElements();) {
            param = e.nextElement();
            request.setAttribute(param, request.getParameter(param));
        }
    }
	
	
	protected void renderWithType(String pageToDisplay, HttpServletRequest request, HttpServletResponse response, String contentType)  {

		// Save the page to display
		request.setAttribute(unnamed.G.L(""), pageToDisplay);
		
		// Render content type
		if (contentType==null || contentType.trim().length()==0) {
			response.setContentType(unnamed.G.L(""));
		} else {
			response.setContentType(unnamed.G.L("") + contentType);
		}
		 
		// Forward for rendering
		forward(unnamed.G.L(""), request, response);
	}
	
	/**
	 * Prints the content directly to the response with a fixed content type.
	 */
    protected void printTyped(String content, HttpServletRequest request, HttpServletResponse response) {
    				
            // Render content type
            response.setContentType(unnamed.G.L(""));
            
            response.setCharacterEncoding("");
            
            try {
                PrintWriter pw = response.getWriter();
                pw.println(content);
            } 
            catch (IOException e) {
                e.printStackTrace();
            }
    }
    
    /**
     * Prints the content directly instead of forwarding.
     */
    protected void printPlain(String content, HttpServletRequest request, HttpServletResponse response) {
        
        // Clear the content type
        response.setContentType("");
        
        try {
          PrintWriter pw = response.getWriter();
          pw.println(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * BaseServlet 
     * 
     * @param servlet - the servlet using this helper
     */
    public BaseServlet(HttpServlet servlet) {
    	this.servlet=servlet;
    	initParam=servlet.getInitParameter(unnamed.G.L(""));
    	page=""; 
    	
    	String operationFilterClass=StaticConfig.getInstance().getOperationFilterClass();
    	if (operationFilterClass!=null && operationFilterClass.trim().length()>0) {
    	  try {
          operationFilter=(RequestKeyResolver) Class.forName(operationFilterClass).newInstance();
        } catch (Exception e) {
          LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage(), e);
          operationFilter=null;
        }
    	}
    }
    
    /**
     * Prints the content directly instead of forwarding.
     */
    protected void printRaw(String content, HttpServletRequest request, HttpServletResponse response) {
        
        // Clear the content type
        response.setContentType("");

        // Clear the character encoding
        response.setCharacterEncoding("");
        
        try {
            PrintWriter pw = response.getWriter();
            pw.println(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

       
	
	/**
	 * Forward the request to the JSP page for rendering
	 */
	protected void forward(String viewToDisplay, HttpServletRequest req, HttpServletResponse resp) {
		if (req==null || resp==null) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return;
		}
		if (servlet==null) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return;
		}

		try {
			LoggingFW.log(10000, this, unnamed.G.L("") + viewToDisplay);
			RequestDispatcher rd=servlet.getServletConfig().getServletContext().getRequestDispatcher(viewToDisplay);
			if (rd==null) {
				LoggingFW.log(10000, this, unnamed.G.L(""));
				return;
			}
			
			String contentType = AppConfig.getInstance().getStringValue(unnamed.G.L(""), "");
			if (contentType.length()>0 && resp.getContentType()==null) {
			  resp.setContentType(contentType);
			}

			setHeaders(req, resp);
			
			rd.forward(req, resp);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + viewToDisplay + unnamed.G.L("") + e.getMessage(), e);
		} catch (ServletException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + viewToDisplay + unnamed.G.L("") + e.getMessage(), e);
		}
	}

	/**
	 * Sets the data as a request attribute, then forwards to the page
	 * @param data
	 * @param req
	 * @param resp
	 */
	protected void forwardWithData(String data, HttpServletRequest req, HttpServletResponse resp) {
		req.setAttribute("", data);
		forward(page, req, resp);
	}

	/**
	 * Headers that are common to all requests.
	 * @param response
	 */
	protected void setHeaders(HttpServletRequest request, HttpServletResponse response)  {
    if (request.isSecure() && System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""))) {
      response.setHeader(unnamed.G.L(""), unnamed.G.L("") + maxAge);
    }
    
    if (System.getProperty(unnamed.G.L(""), "").equals(unnamed.G.L(""))) {
      response.setHeader(unnamed.G.L(""), unnamed.G.L(""));
    }
    
    if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""))) {
      response.setHeader(unnamed.G.L(""), unnamed.G.L(""));
    }
    
    if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""))) {
      response.setHeader(unnamed.G.L(""), unnamed.G.L(""));
    }
    
    if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""))) {
      response.setHeader(unnamed.G.L(""), unnamed.G.L(""));
    }
    
    if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""))) {
      response.setHeader(unnamed.G.L(""), unnamed.G.L(""));
    }
    
    // On a secure connection, optionally add the key pins
    if (request.isSecure() && System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""))) {
      addKeyStoreHeader(response);
    }
    
    CustomHeaders.getInstance().addHeaders(response);
	}
	

	/**
	 * Add the public key pins, 
	 * i.e. the fingerprint of the keystore
	 * @param response
	 */
	private void addKeyStoreHeader(HttpServletResponse response) {
		String fingerprint = KeyStoreFingerprint.getInstance().getFingerprint();
		if (fingerprint!=null && fingerprint.length()>0) {
			response.setHeader(unnamed.G.L(""), fingerprint);
		}
	}
	
}
