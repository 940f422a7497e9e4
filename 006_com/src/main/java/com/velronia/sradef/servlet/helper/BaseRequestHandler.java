/*
 * Shared plumbing for request handlers: each subclass receives the servlet request, the response,
 * a RequestContext worker, a database connection and an authorization level through setters or
 * inheritFrom, and then implements handle(). Instance helpers read parameters and headers, check
 * parameter values, keep a session-held cart and random session variables, build breadcrumb lists
 * into a request attribute, send HTTP errors and redirects, and stream files with content headers.
 * Rendering (JSP forward, error page, raw HTML, XML, JSON, text) is handed to the worker. Almost
 * every instance helper dereferences request, response or worker directly, so these must be set
 * before handle() runs. The static getMailer builds a Mailer from AppConfig settings.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.chart.PlaceholderImage;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.ContentTypeFileNameMap;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embedded.GlobalContext;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.invoice.InvoiceLines;
import com.velronia.sradef.util.MappingEntry;
import com.velronia.sradef.util.PageHelper;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.coyote.Constants;

import unnamed.StringDecoder;

 /**
  * BaseRequestHandler<br><br>
  * Base class for handlers that process a specific type of request.
  * Subclasses implement {@link #handle()}.
  */
 public abstract class BaseRequestHandler 
 {
 	final static public String LOGGED_IN_USER_AUTH_LEVEL 	= "";
 	final static public String LOGGED_IN_USER_NAME 			= "";
 	final static protected String ERROR_ATTR 				= "";
 	final static protected String MISSING_PARAM 			= "";
 	final static protected String SMTP_SSL 					= "SSL";
 	final static protected String SMTP_TLS 					= "TLS";
 	final static protected String SMTP_NO_SECURITY 			= "";
 	final static protected String SESSION_EXPIRED 			= "";
 	final static protected String TOTAL_BYTES_SENT_AFTER_SERVING = "";

 	private static final String defaultValueMarker 			= "";
 	
 	protected int authorizationLevel;
 	protected Connection dbConnection;
 	/**
 	 * Every display, forward and error call below goes through this worker. inheritFrom copies it,
 	 * along with request, response and connection, to a delegated handler.
 	 */
 	protected RequestContext worker;
 	protected HttpServletRequest request;
 	protected HttpServletResponse response;
 			
 	/**
 	 * Runs on each construction, but setRequestCharsetToUtf8 changes the servlet context only
 	 * while no request encoding is set there yet.
 	 */
 	public BaseRequestHandler() {
		// Set default character set to UTF8
		setRequestCharsetToUtf8();
	}

 	/**
 	 * Reads the server, user, password, port (default 25) and security mode from AppConfig. Each
 	 * call builds a new Mailer.
 	 */
 	static public Mailer getMailer() {
    	final String SMTP_SERVER = AppConfig.getInstance().getStringValue("", "");
    	final String SMTP_USER	 = AppConfig.getInstance().getStringValue("");
    	final String SMTP_PASS	 = AppConfig.getInstance().getStringValue("");
    	
    	int SMTP_SERVER_PORT	 = AppConfig.getInstance().getIntValue("", 25);
    	String SMTP_SERVER_TO_USE = SMTP_SERVER;
    	
    	// Port 25 leaves the host unchanged. Any other port is appended after a decoded separator;
    	// for example, 587 gives the server, the separator, then "587".
    	if( SMTP_SERVER_PORT != 25 ) {
    		SMTP_SERVER_TO_USE += StringDecoder.decode("")+SMTP_SERVER_PORT;
    	}
    	
    	String xxxx	 		= AppConfig.getInstance().getStringValue("", SMTP_NO_SECURITY);
    	
    	// Compared case-insensitively, so "ssl" and "Ssl" both select SSL. A value matching
    	// neither constant leaves both flags false.
    	boolean usessl 		= xxxx.equalsIgnoreCase(SMTP_SSL);
    	boolean usetls 		= xxxx.equalsIgnoreCase(SMTP_TLS);
    	
    	// Authentication is requested only when a user name is configured, that is, when its
    	// length is above zero.
    	boolean AUTH_FLAG	= SMTP_USER.length() > 0 ? true : false;
    	
    	return ( new Mailer( SMTP_SERVER_TO_USE, SMTP_USER, SMTP_PASS, AUTH_FLAG, usetls, usessl) );
    }  	

 	/**
 	 * Starts from the plain mailer, then sets the sender from config, with defaultFrom as the
 	 * fallback, and sets reply-to from config.
 	 */
 	static public Mailer getMailer(String defaultFrom) {
 		Mailer mailer = getMailer();
 		mailer.setFrom(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), defaultFrom));
 		mailer.setReplyTo(AppConfig.getInstance().getStringValue("", ""));
 		return( mailer );
 	}

 		
    /**
     * Process the request<br>
     * An abstract method for handling a specific request mapped to it.
     */
    public abstract boolean handle();
    
    /**
     * The home list is the same object stored as a request attribute, so the entry appended here
     * also appears in that attribute.
     */
    protected List<MappingEntry> addBreadcrum(String str1) {
    	List<MappingEntry> myBreadcrum = addBreadcrumHome();
    	myBreadcrum.add(new MappingEntry("", str1, ""));
    	return myBreadcrum;
    }

    /**
     * A fresh list is built on every call, so each addBreadcrum variant replaces the earlier
     * breadcrumb attribute rather than extending it.
     */
    protected List<MappingEntry> addBreadcrumHome() {
    	List<MappingEntry> myBreadcrum = new ArrayList<MappingEntry>();
    	myBreadcrum.add(new MappingEntry( getUrlForHomePage(), "", StringDecoder.decode("") ));
    	request.setAttribute(StringDecoder.decode(""), myBreadcrum);
    	return myBreadcrum;
    }
    
    /**
     * Re-reads the string's bytes in Tomcat's default body charset and decodes them with the
     * second charset. On UnsupportedEncodingException the input comes back unchanged. A null text
     * throws.
     */
    protected String convertISO_8859_To_Utf8(String text) {
    	try {
			return new String(text.getBytes(Constants.DEFAULT_BODY_CHARSET),"");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
    }

    /**
     * Because getShoppingCart creates a cart when none exists, clearing works even before a cart
     * was ever made; the session attribute is then removed.
     */
    protected void removeShoppingCart() {
    	getShoppingCart().clearItems();
    	request.getSession().removeAttribute( StringDecoder.decode(""));
    }
    
    /**
     * Lazily creates the cart and stores it in the session, so later calls within the same session
     * return the same InvoiceLines instance.
     */
    protected InvoiceLines getShoppingCart() {
		InvoiceLines goodsReceivedNote =  (InvoiceLines)request.getSession().getAttribute(StringDecoder.decode(""));
		if( goodsReceivedNote != null ) return goodsReceivedNote;
		goodsReceivedNote = new InvoiceLines();
		request.getSession().setAttribute(StringDecoder.decode(""), goodsReceivedNote);
		return(goodsReceivedNote);
	}
    
    /**
     * A missing header yields an empty string rather than null. Otherwise the value is trimmed.
     */
    protected String getUserAgent() {
    	String theAgent = request.getHeader(StringDecoder.decode(""));
    	return( theAgent == null ? "" : theAgent.trim() );
    }
    
    public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
    
    public Connection getDbConnection() {
		return dbConnection;
	}

    public int getAuthorizationLevel() {
		return authorizationLevel;
	}
    
    public void setAuthorizationLevel(int authorizationLevel) {
		this.authorizationLevel = authorizationLevel;
    }

    /**
     * The value must not be null; validateRequestParameters skips null and empty values before
     * calling this.
     */
    public static boolean isParameterValueKosher(String strParameterName, String strParameterValue, boolean strictHtmlChar) {
    	// Parameter name is not used in this method - we have it so that we can 
    	// provide clear logging messages in the future if we need to report which parameter failed the check
    	String paramValue = strParameterValue.toLowerCase();
    	// These substring checks run on the lower-cased copy. Finding any of the decoded patterns
    	// rejects the value at once.
    	if( paramValue.indexOf(StringDecoder.decode("")) >= 0 || paramValue.indexOf(StringDecoder.decode("")) >= 0 ) return(false);
    	if( paramValue.indexOf(StringDecoder.decode("")) >= 0 || paramValue.indexOf(StringDecoder.decode("")) >= 0 ) return(false);
    	if( paramValue.indexOf(StringDecoder.decode("")) >= 0 || paramValue.indexOf(StringDecoder.decode("")) >= 0 ) return(false);
    	if( paramValue.indexOf(StringDecoder.decode("")) >= 0 ) return(false);
    	// The strict check is skipped when the config flag is true. It uses the original value,
    	// not the lower-cased copy.
    	if( strictHtmlChar && !AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) ) {
			int xxx = strParameterValue.indexOf('<');
			int yyy = strParameterValue.indexOf('>');
			int eql = strParameterValue.indexOf(StringDecoder.decode(""));
			// Uses first occurrences only. With '<' at index 0, '>' at 5 and the marker at 8, the
			// value is rejected. With the marker at 2, it passes.
			if( xxx >= 0 && yyy > xxx && eql > yyy ) return(false);
    	}
	return(true);
	}

    /**
     * Copies each parameter into a request attribute of the same name. getParameter gives only the
     * first value of a multi-valued parameter, and a null becomes MISSING_PARAM.
     */
    protected void forwardParams(HttpServletRequest req1, HttpServletResponse resp1){
		for (Enumeration paramNames = req1.getParameterNames(); paramNames.hasMoreElements();) {
			String Name = (String)paramNames.nextElement();
			String value = req1.getParameter(Name);
			value = value == null ? MISSING_PARAM : value;
			req1.setAttribute(Name, value);
		}
	}
    
    protected String getHostHeader() {
    	String str = 	request.getHeader(StringDecoder.decode(""));
    	return( str == null ? "" : str.trim() );
    }
    
    /**
     * Drops the last character of the base URL before appending the request URI, so the base URL
     * must be non-empty or substring throws.
     */
    protected void printSubmittedUrlRequest() {
    	String theHost = getPageUrlHost();
    	theHost = theHost.substring(0, theHost.length() - 1);
    	System.out.print(theHost + request.getRequestURI() + StringDecoder.decode(""));
  	  	System.out.println(request.getQueryString());
    }

    /**
     * When the container reports no request URI, only the scheme, host and port part is returned.
     */
    protected String getConnectingUrlWithPath() {
        String query = request.getRequestURI();
        if( query == null ) return(getConnectingUrl()); 
        return( getConnectingUrl() + query );
    }
    
    /**
     * Returns null for an absent parameter instead of an empty string. A present value is
     * re-decoded through convertISO_8859_To_Utf8.
     */
    protected String getRequestParameterAsUTF8(String parameterName) {
    	String theParam = request.getParameter(parameterName);
    	if( theParam == null ) return(null); 
    	return( convertISO_8859_To_Utf8(theParam ));
    }
    
    /**
     * Built from the Host header, not from getServerName as getConnectingUrl is, so the two can
     * differ behind a proxy.
     */
    protected String getCodeBase() {
        return(request.getScheme()+StringDecoder.decode("")+getHostHeader());
    }
    
    protected void printParameters() {
    	for(Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
    		String tempName = (String)e.nextElement();
          	System.out.println(tempName + StringDecoder.decode("") + request.getParameter(tempName));
    	}
    }

    /**
     * One CRLF-terminated line per parameter, holding only its first value.
     */
    protected String getAllRequestParametersWithValue() {
    	Enumeration e = request.getParameterNames();
    	StringBuffer sb = new StringBuffer();
    	while(e.hasMoreElements()) {
    		String tempName = (String)e.nextElement();
    		String val = request.getParameter(tempName);
    		sb.append(tempName + StringDecoder.decode("") + val + "\r\n");
    	}
    	return( sb.toString() );
    }
    
    /**
     * Same layout as the parameter dump, one line per header name, holding the first value of each
     * header.
     */
    protected String getAllRequestHeaders() {
    	Enumeration e = request.getHeaderNames();
    	StringBuffer sb = new StringBuffer();
    	while(e.hasMoreElements()) {
    		String tempName = (String)e.nextElement();
    		String val = request.getHeader(tempName);
    		sb.append(tempName + StringDecoder.decode("") + val + "\r\n");
    	}
    	return( sb.toString() );
    }

    /**
     * A case-sensitive prefix match over parameter names, returned in the container's enumeration
     * order.
     */
    protected List<String> getParameterNamesStartingWith(String pattern) {
    	List<String> list = new ArrayList<String>();
		for(Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String tmpStr = (String)e.nextElement();
			if( tmpStr.startsWith(pattern) ) list.add(tmpStr);
		}
		return(list);
	}
    
    /**
     * Each send helper below follows this pattern: sendError is called, and an IOException is
     * logged at level 30000 instead of being thrown to the caller.
     */
    protected void send400() {
		try {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);;
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

    protected void send403() {
		try {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);;
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
    
    protected void send404() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
    
    protected void send401() {
		try {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

    /**
     * Same error pattern as the sendError helpers. A failed redirect is logged, not thrown.
     */
    protected void sendRedirect(String url) {
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
    
    protected void send503() {
		try {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);;
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

    protected void send500() {
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
    public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

    //////////////////////////////////////////////////////////////////////////////////////////
    // ********************************************************************************
    // File/Attachment serving
    // ********************************************************************************
    //////////////////////////////////////////////////////////////////////////////////////////
    
    protected boolean serveFile(File file, boolean dispositionFlag ) {
    	// Serves from the start of the file, using the name on disk as the download name.
    	return( serveFile(file, dispositionFlag, null) );
    }
    
    /**
     * Delegates with a start offset of zero.
     */
    protected boolean serveFile(File file, boolean dispositionFlag, String alternativeFileName) {
    	return( serveFile(file, dispositionFlag, alternativeFileName, 0L) );
    }

    /**
     * This method expects the calling code to check permissions. 
     */
    protected boolean serveFile(File file, boolean dispositionFlag, String alternativeFileName, long startServingAt) {
  	  // True only when the copy loop finished without an exception. A missing file shows an error
  	  // page and returns false, with nothing streamed.
  	  boolean successFlag = false;
  	  if( file.exists() == false ) {
  		displayError( StringDecoder.decode(""), StringDecoder.decode("")); 
  		return(false);
  	  }

  	  // Did the user specify a different name for the file? 
  	  if( alternativeFileName == null || alternativeFileName.trim().length() == 0 ) {
  		  // No, use the actual file name
  		  alternativeFileName = file.getName();
  	  }

  	  // Becomes true just before the body is written. The IOException handler shows an error page
  	  // only while it is still false, because once output starts the response may already be
  	  // committed.
  	  boolean displayException = false;
  	  try 
  	  {
  		  String contentType = null;
  	  
  		  // Extra types from the config file are merged in before the lookup. The lookup uses the
  		  // download name, so a renamed download can get a different type than the file on disk.
  		  ContentTypeFileNameMap mimeMap = new ContentTypeFileNameMap();
  		  addMimeTypes(mimeMap);
  		  contentType = mimeMap.getContentTypeFor(alternativeFileName);
  		  String encodedfilename = MimeUtility.encodeText(alternativeFileName, "", null);
  		
  		  // Both branches attach the encoded file name to the content type: after a decoded prefix
  		  // when the type is unknown, and after a decoded separator when it is known.
  		  if( contentType == null ) {
  			// Unknown type file
  			  contentType = StringDecoder.decode("") + encodedfilename;
  		  } else {
  			  // Known content type file
  			  contentType += (StringDecoder.decode("") + encodedfilename);
  		  }
  		  
  		  // Content-Disposition is written only on request, so when the flag is false the browser
  		  // decides from the content type alone.
  		  if( dispositionFlag == true ) {
  			  String headerValue = "";
  			  headerValue = createContentDispositionHeader(headerValue, alternativeFileName);
  			  this.response.setHeader("", headerValue);
  		  }
  		  
  		  response.setContentType(contentType);
  		  // The length is the file size minus the offset; for example, a 1000-byte file served
  		  // from 200 announces 800. Files of Integer.MAX_VALUE bytes or more get no length header,
  		  // and the size is logged.
  		  if( file.length() < Integer.MAX_VALUE ) {
  			  response.setContentLength((int)(file.length() - startServingAt)); // Safe cast
  		  } else {
  			  LoggingFW.log(10000, this, StringDecoder.decode("")+file.length());
  		  }
  		  // When this session attribute is present, an extra header is added and the served path
  		  // is logged.
  		  if( request.getSession().getAttribute("") != null ) {
  			  response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
  			  LoggingFW.log(10000, this, StringDecoder.decode("")+file.getPath());
  		  }

  		  displayException = true; 
  		  
  		  // Copy the file to the output stream
  		  long fileSize = -1;
  		  
  		  // fileSize holds the byte count the copy should write, and is compared with writeCount
  		  // after the copy.
  		  OutputStream os = response.getOutputStream();
  		  fileSize = file.length();
  		  long writeCount = 0;
  		  String errorMessage = "";
  		  try {
  			  // A partial copy happens only when the offset lies strictly inside the file.
  			  // Otherwise the whole file is sent from byte zero.
  			  if( startServingAt > 0L && startServingAt < file.length() ) {
  				  fileSize = file.length() - startServingAt;
  				  writeCount = FileUtils.copyToStreamFrom(file, os, startServingAt, null);
  			  } else {
  				  writeCount = FileUtils.copyToStream(file, os);
  			  }
  			  successFlag = true;
  		  } catch (Exception e) {
  			  // The negative counts -2 (socket error) and -3 (any other exception) never equal a
  			  // file size, so the mismatch log below always records these failures.
  			  if( e instanceof SocketException ) {
  				  LoggingFW.log(10000, this, StringDecoder.decode("")+e.getMessage()+StringDecoder.decode("")+file.getPath());
  				  writeCount = -2;
  				  errorMessage = StringDecoder.decode("") + e.getMessage();
    	 }  else {
	     	  LoggingFW.log(10000, this, StringDecoder.decode("")+file.getPath()+StringDecoder.decode(""), e);
	     	  writeCount = -3;
	     	  errorMessage = e.getClass().getName() + StringDecoder.decode("") +e.getMessage();
    	  }
      } 

      // Reached even after a copy failure, because the inner catch swallows the exception. The
      // stream is therefore always flushed and closed.
      os.flush();
      os.close();
      // The log records the path, both counts, the client address and any error text.
      if( fileSize != writeCount ) {
    	 // The number of bytes written differs from the expected size
    	 LoggingFW.log(30000, this,StringDecoder.decode("")+file.getPath()+StringDecoder.decode("")+writeCount+StringDecoder.decode("")+fileSize+StringDecoder.decode("")+ClientIpResolver.getClientAddress(request)+StringDecoder.decode("")+errorMessage);
      }
      // Stores the written count, or the negative marker, as a string for code that runs after
      // serving.
      request.setAttribute(TOTAL_BYTES_SENT_AFTER_SERVING, ""+writeCount);
  	  }  catch( IOException e) {
  		  // Socket exceptions reaching here are dropped silently. Only other IOExceptions are
  		  // logged and may produce an error page.
  		  if( !(e instanceof SocketException) ) {
	  		  LoggingFW.log(10000, this, e.getMessage(), e);
      	  		  if( displayException == false ) {
      	  			  displayInternalServerError();
      	  		  }
  		  }
  	  }
  	  return(successFlag);
    }
    
    /**
     * The incoming value is a prefix that the formatted filename parameter is added to. The result
     * is returned rather than set on the response.
     */
    protected String createContentDispositionHeader(String content_Disposition_Value, String alternativeFileName) {
    	// Normalize accented characters to plain Latin-1
    	String input_Filename_RemoveAccents = Normalizer.normalize(alternativeFileName, Normalizer.Form.NFD);
    	// NFD stores an accented letter as its base letter followed by separate combining
    	// characters, so this character-by-character removal works on the decomposed text.
    	String Latin_1_RemoveAccentsFileName = input_Filename_RemoveAccents.replaceAll(StringDecoder.decode(""), "");
    			
    	// Encode the non-latin-1 (there might be symbols the canonical transliteration with accent removal doesn't take care of)
		String fileName;
		
    	content_Disposition_Value = String.format(StringDecoder.decode(""), content_Disposition_Value, Latin_1_RemoveAccentsFileName);
			
    	// The URL-encoded original name is added only when the reduction changed the name; plain
    	// names get just the first parameter. URLEncoder turns spaces into '+', and the decoded
    	// replaceAll then adjusts the result.
    	if( Latin_1_RemoveAccentsFileName.equals(alternativeFileName) == false ) {
			try {
				fileName = URLEncoder.encode(alternativeFileName, "").replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
				content_Disposition_Value += String.format(StringDecoder.decode(""), fileName);
			}
			catch (UnsupportedEncodingException e) {
				// Rethrown as unchecked, so a charset failure reaches the caller of serveFile
				// instead of being logged.
				throw new RuntimeException(e);
			}
    	}
	return content_Disposition_Value;
    }
    
    /**
     * Merges types from an optional properties file into the given map. Any exception is logged at
     * 30000, and the map keeps whatever types were added before it.
     */
    protected void addMimeTypes(ContentTypeFileNameMap map) {
    	// The config folder string is joined directly with a decoded file name, so any path
    	// separator must come from one of those two parts.
    	File mimeFile = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
        if( mimeFile.exists() == false ) {
        	return; 	// No change made
        }
        Properties props = null;
	    try {
	    	FileReader fr = new FileReader(mimeFile);
			props = new Properties();
			props.load(fr);
			fr.close();
			        	
			String key = "";
      		for(Enumeration e = props.keys(); e.hasMoreElements();) {
   				key = e.nextElement().toString();
   				// Property keys go to addType in hash-table order, so for duplicate handling only
   				// addType's own rules apply.
   				map.addType(key, props.getProperty(key));
      		}
      		 
    	} catch (Exception e) {
    		LoggingFW.log(30000, this, StringDecoder.decode("")+e.getMessage());

    	}
	}

    ///////////////////////////////////////////////////////////////////////////////////////////
    // ********************************************************************************
    // RequestDispatching methods
    // ********************************************************************************
    //////////////////////////////////////////////////////////////////////////////////////////
    
    protected void displayDynamicPage(String dynamicPage) {
        // The page name travels in a request attribute, and the worker always renders the same
        // decoded view, which reads it.
        request.setAttribute(StringDecoder.decode(""), dynamicPage); // For Dynamic pages
        worker.showDynamicPage(StringDecoder.decode(""), request, response);
    }

	/**
	 * A null path is ignored with no output. When the session attribute is set, a request flag is
	 * added before forwarding.
	 */
	protected void dispatchToJsp(String request_jsp) {
		if( request_jsp == null ) return;
		if( request.getSession().getAttribute("") != null ) request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));			
		// A path already carrying the prefix is forwarded as is. Any other path has the prefix
		// prepended first.
		if( request_jsp.startsWith("") ) {
			worker.forward(request_jsp, request, response);
			return;
		}
		request_jsp = "" + request_jsp;
		worker.forward(request_jsp, request, response);
	} // End of method definition
	
    /**
     * The question and both button labels become request attributes that the decoded JSP reads.
     */
    protected void askQuestion(String question, String ok, String cancel) {
    	request.setAttribute(StringDecoder.decode(""), question);
    	request.setAttribute(StringDecoder.decode(""), ok);
    	request.setAttribute(StringDecoder.decode(""), cancel);
    	dispatchToJsp(StringDecoder.decode(""));
    }

    protected void displayInternalServerError() {
    	displayInternalServerError(null);
    }
        
    /**
     * With no request attribute present, a decoded default title and message are used. Otherwise
     * that attribute's string becomes the message under a decoded title.
     */
    protected void displayInternalServerError(String debugMsg) {
    	if(request.getAttribute("") == null) {
    		displayError(StringDecoder.decode(""), StringDecoder.decode(""),debugMsg);
    	} else {
    		displayError( StringDecoder.decode(""), (String)request.getAttribute(""),debugMsg);
    	}
    }
    
    protected void displayError(String title, String message) {
    	displayError(title, message, null);
    }
    
    /**
     * The debug text is stored only when non-null. Title and message reach the worker as one
     * string joined by decoded pieces.
     */
    protected void displayError(String title, String message,String debugMsg) {
    	if( debugMsg != null ) request.setAttribute(StringDecoder.decode(""), debugMsg);
    	worker.showError( StringDecoder.decode("")+ title  + StringDecoder.decode("" ) + message, request, response );
    }
    
    protected void displayRawHtml(String html) {
        worker.writeRaw(html, request, response);
    }
    
    protected void displayXML(String xml) {
        worker.sendXml(xml, request, response);
    }
    
    protected void displayXML(String xml, String style) {
        worker.sendXmlWithStyle(xml, request, response, style);
    }

    /**
     * Uses the same worker call as displayRawHtml, so the JSON gets whatever content handling
     * writeRaw applies.
     */
    protected void displayJson(String json) {
    	worker.writeRaw(json, request, response);
    }

    protected void displayText(String text) {
    	worker.sendText(text, request, response);
    }
    
    protected void handleOnePixelDrawnEvent() {
		// Hook for subclasses; does nothing by default
	}
    
    /**
     * The hook runs before anything is written, so subclasses can record the event even if writing
     * the image then fails. IOExceptions are ignored.
     */
    protected void drawOnePixelImage() {
    	handleOnePixelDrawnEvent();
    	try {
			response.setContentType(StringDecoder.decode(""));
			PlaceholderImage.writeBlankImage(response.getOutputStream());
		} catch (IOException e) {
			// Ignored
		}
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // ********************************************************************************
    // Static Path and Page Methods 
    // ********************************************************************************
    //////////////////////////////////////////////////////////////////////////////////////////
  
    protected String getUrlForHomePage() {
    	// Subclasses may override this. The value becomes the first breadcrumb entry and is
    	// compared against in setCanonicalUrl.
    	return( "app" );
    }

	protected String getPageUrlHost() {
    	return( SiteManager.getBaseUrl(request) );
    }
	
	/**
	 * Port 443 is omitted only on secure requests, and port 80 is omitted for any scheme. For
	 * example, plain http on 443 keeps ":443"-style output after the decoded separator, and https
	 * on 8443 keeps its port.
	 */
	protected String getConnectingUrl(){
        String URL = request.getScheme() + StringDecoder.decode("") + request.getServerName();
        if( request.isSecure() && request.getServerPort()== 443 ) return(URL);
        if( request.getServerPort()==80 ) return(URL);
        URL += (StringDecoder.decode("")+request.getServerPort());
        return(URL);
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Variables keeper methods
	////////////////////////////////////////////////////////////////////////////////////

	protected void createVarNameInSession(String varName) {
        // The same 15-character random value goes to both session and request, so the current page
        // sees it at once and later requests see it through the session.
        String varValue = FileUtils.randomString(15);
        request.getSession().setAttribute(varName, varValue);
    	request.setAttribute(varName, varValue);
	}
	
	/**
	 * A missing key yields a decoded default instead of null.
	 */
	protected String getVarNameFromSession(String sessionKey ) {
		String theVar  = (String)request.getSession().getAttribute(sessionKey);
		if( theVar == null ) return(StringDecoder.decode(""));
		return(theVar);
	}
	
	/**
	 * Null attribute values print as a decoded placeholder. Lines end with FileUtils.NEW_LINE,
	 * unlike the CRLF used for the parameter and header dumps.
	 */
	protected String getAllSessionAttributes() {
		StringBuffer sb = new StringBuffer();
		for(Enumeration e = request.getSession().getAttributeNames(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			String value = request.getSession().getAttribute(alias)==null ? StringDecoder.decode("") : request.getSession().getAttribute(alias).toString();
			sb.append(alias + StringDecoder.decode("")+ value + FileUtils.NEW_LINE);
		}
		return( sb.toString() );
	}
	
	protected String getAllRequestAttributes() {
		StringBuffer sb = new StringBuffer();
		for(Enumeration e = request.getAttributeNames(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			String value = request.getAttribute(alias)==null ? StringDecoder.decode("") : request.getAttribute(alias).toString();
			sb.append(alias + StringDecoder.decode("")+ value + FileUtils.NEW_LINE);
		}
		return( sb.toString() );
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Misc Methods
	////////////////////////////////////////////////////////////////////////////////////
   
    public void setWorker(RequestContext worker) {
    	this.worker = worker;
    }

    /**
     * The delegated handler shares this handler's connection, request and response objects rather
     * than copies of them, so both act on the same exchange.
     */
    public void inheritFrom(BaseRequestHandler parent ) {
		setAuthorizationLevel(parent.getAuthorizationLevel());
		setDbConnection(parent.getDbConnection());
		setRequest(parent.request);
		setResponse(parent.response);
		setWorker(parent.worker);
	}
    
    public void setDbConnection(Connection dbConnection) {
		this.dbConnection = dbConnection;
	}

    /**
     * Appends one option-like fragment per row of the table to sb. Rows whose ID equals noInclude
     * are skipped, and cleanHtml selects the trimmed subject over the raw one.
     */
    protected void fillPageOptions(String tableName, StringBuffer sb, int noInclude, int outputType, boolean cleanHtml) {
		StringListQuery sgh = new StringListQuery(dbConnection);
    	try {
        	// A result of zero or below leaves sb untouched.
        	if( sgh.executeQuery(PageHelper.buildSelectQuery(tableName) + StringDecoder.decode("")) <=0 ) return;
            do {
				// Inside a do/while, continue jumps to the next() condition, so a skipped row
				// still advances the cursor.
				if( sgh.getCurrent().getID().intValue()==noInclude ) continue;
            	String name = cleanHtml ? sgh.getCurrent().getTrimmedSubject() : sgh.getCurrent().getSUBJECT();
            	// outputType picks the value placed before the name: 1 gives the ID, 2 and 3 give
            	// the short name with different decoded wrappers, and 4 gives the parent ID. Any
            	// other number appends nothing.
            	if( outputType == 1 ) {
            		sb.append(StringDecoder.decode("")+sgh.getCurrent().getID()+ StringDecoder.decode("")+name+StringDecoder.decode(""));
            	} else if( outputType == 2 ) {
            		sb.append(StringDecoder.decode("")+sgh.getCurrent().getSHORTNAME()+ StringDecoder.decode("")+name+StringDecoder.decode(""));

            	} else if( outputType == 3 ) {
            		sb.append(StringDecoder.decode("")+sgh.getCurrent().getSHORTNAME()+StringDecoder.decode("")+name+StringDecoder.decode(""));
            	} else if( outputType == 4 ) {
            		sb.append(StringDecoder.decode("")+sgh.getCurrent().getPARENTID().intValue() + StringDecoder.decode("")+name+StringDecoder.decode(""));
            	}
			} while (sgh.next());
    	} catch (SQLException e) {
        	// A mid-loop SQLException is logged at 40000, and sb keeps the rows already appended.
        	LoggingFW.log(40000, this,e.getMessage(), e);
    	}
    } // End of method definition
    
	/**
	 * Looks up the mapping for the path and template. When none is found and the flag is set, it
	 * retries once with the fallback template argument. Empty content and no match both yield an
	 * empty string.
	 */
	protected String getPageContents(Connection connection, String HTML_PAGE_PATH_AND_NAME, String templateName, boolean logAndFindExternal) {
		PageHelper helper = new PageHelper();
		ExMAPPING storageReadyPage = helper.findMapping(connection, HTML_PAGE_PATH_AND_NAME, templateName);
		if( storageReadyPage==null && logAndFindExternal) {
			storageReadyPage = helper.findMapping(connection, HTML_PAGE_PATH_AND_NAME, "");
		}

		if( storageReadyPage!= null ) {
			LoggingFW.log(10000, this, StringDecoder.decode("")+storageReadyPage.getID().toString() );
			String pageContent = helper.getContents(connection, storageReadyPage, true, request, null );
			return( pageContent == null ? "" : pageContent );
	  }
	  return "";
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Unclassified stuff
	//////////////////////////////////////////////////////////////////////////////////////////////////
    protected String decodePostedString(String str) {
        	
    	// Replaces numeric character references with their characters. For example, "a&#65;b"
    	// becomes "aAb": '&' followed by '#' enters numeric state and skips the '#', the digits
    	// collect, and ';' emits char 65.
    	final int txt = 0;
        final int num = 1;
        StringBuffer sb = new StringBuffer(str.length());
        char[] ca = str.toCharArray();
        int state = txt;  // state: 0 = text; 1 = numeric character entity
        StringBuffer num_sb = new StringBuffer();
        for(int i=0; i<ca.length; ++i) {
            switch(ca[i]) {
                // Outside a reference, a semicolon is consumed without being copied, so "a;b"
                // yields "ab".
                case ';':
                    if (state==num) {
                        sb.append((char)(Integer.parseInt(num_sb.toString())));
                        num_sb.setLength(0);
                        state = txt;
                    } 
                    break;
                case '&':
                    // test for numeric char entity
                    while (true) {
                        // An '&' at the end of the text, or one not followed by '#', is copied
                        // literally and stays in text state.
                        if (i>=(ca.length-1) || ca[i+1]!='#') {
                            sb.append(ca[i]);
                            break;
                        } else {
                        	state = num; ++i;
                            break;
                        }
                    }
                    break;
                default:
                    if (state==txt) {
                        sb.append(ca[i]);
                    } else if (state==num) {
                        if (Character.isDigit(ca[i])) {
                            num_sb.append(ca[i]);
                        } else { 
                            state = txt;
                            LoggingFW.log(30000, this, StringDecoder.decode("")+str );
                            sb.append(num_sb.toString());
                            sb.append(ca[i]);
                            num_sb.setLength(0);
                        }
                    }
            }
        }

        // Digits left pending at the end are still converted, so "&#66" without a closing ';'
        // yields "B".
        if (num_sb.length()>0) {
            sb.append((char)(Integer.parseInt(num_sb.toString())));
        }
        return sb.toString();
    }
	
    
    /**
     * A null URL leaves the attribute unset. A URL that starts with neither "app" nor contains the
     * decoded marker is logged at 40000 but still stored.
     */
    public void setCanonicalUrl(String canonicalUrl) {
		if( canonicalUrl == null ) return;
		if( canonicalUrl.startsWith("app") == false ) {
			if( canonicalUrl.contains(StringDecoder.decode("")) == false ) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+canonicalUrl);
			}
		}
		request.setAttribute(StringDecoder.decode(""), canonicalUrl);
	}

    /**
     * The home entry comes first, then both mappings, then a final entry for str1 built like the
     * one in addBreadcrum(String).
     */
    protected void addBreadcrum( MappingEntry mapping1, MappingEntry mapping2, String str1) {
    	List<MappingEntry> myBreadcrum = addBreadcrumHome();
    	myBreadcrum.add( mapping1 );
    	myBreadcrum.add( mapping2 );
    	myBreadcrum.add( new MappingEntry( "", str1, "") );	
    }
    
    /**
     * The given entries follow the home entry in their list order, and no trailing text entry is
     * added.
     */
    protected void addBreadcrum( List<MappingEntry> breadcrum) {
    	List<MappingEntry> myBreadcrum = addBreadcrumHome();
    	myBreadcrum.addAll(breadcrum);	
    }
    
    /**
     * Produces a three-entry breadcrumb: home, then the mapping, then str1.
     */
    protected void addBreadcrum(MappingEntry mapping1, String str1) {
    	List<MappingEntry> myBreadcrum = addBreadcrumHome();
    	myBreadcrum.add( mapping1 );
    	myBreadcrum.add( new MappingEntry(  "", str1, "") );	
    }

	 /**
     * Validate request parameters.<br><br>
     * 
     * Every non-empty request parameter is checked with {@link #isParameterValueKosher(String, String, boolean)}.
     * 
     * @return <code>true</code> if all parameters are ok. <code>false</code> when kosher checks fail. 
     */
	public boolean validateRequestParameters(boolean strict) {
    	 // When this config flag is true, every request passes without any parameter being
    	 // checked.
    	 if( AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) ) return(true);
         for(Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
        	 String parameterName = (String)e.nextElement();
        	 String parameterValue = request.getParameter(parameterName);
        	 if( parameterValue == null || parameterValue.isEmpty() ) continue;   // e.g. param.value=null
        	 // Stops at the first failing parameter, after logging the client address, the
        	 // parameter name and its value.
        	 if( isParameterValueKosher(parameterName, parameterValue, strict) == false ) {
        		 LoggingFW.log(30000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("")+parameterName + StringDecoder.decode("") + parameterValue);
        		 return( false );
        	 }
         }
         return( true );
	}

	/**
	 * Acts only when a servlet context exists and no request encoding is set, so after the first
	 * successful call later handler constructions change nothing.
	 */
	protected void setRequestCharsetToUtf8() {
		// Sets the default request character encoding when none is configured yet
		if(GlobalContext.getInstance().getServletContext()!=null && GlobalContext.getInstance().getServletContext().getRequestCharacterEncoding() == null) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			GlobalContext.getInstance().getServletContext().setRequestCharacterEncoding("");
		}
	}
	
}
