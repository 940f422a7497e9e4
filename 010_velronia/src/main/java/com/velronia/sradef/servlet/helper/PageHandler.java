package com.velronia.sradef.servlet.helper;

import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.embedded.ContextHolder;
import com.velronia.sradef.billing.Cart;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.RequestUtil;
import com.velronia.sradef.util.TemplateRenderer;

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
 * Controller responsible for handling an incoming webpage request. It performs the necessary actions 
 * on the request and responds back by serving the requested page, taking some action or 
 * returning files.  
 * User inputs can be checked using <code>isParameterValueKosher(String, String, boolean)</code>
 * or <code>validateRequestParameters(boolean)</code>.
 */

public abstract class PageHandler {

	/**
	 *  The http request. 
	 */
	protected HttpServletRequest request;

	/**
	 *  The http response. 
	 */
	protected HttpServletResponse response;
	
	/**
	 * The database connection to be utilized by the Controller 
	 */
	protected Connection dbConnection;
	
	/**
	 * The authorization level of this handler 
	 */
	protected int authorizationLevel;
	
	/**
	 * Reference to the worker that sends the output of this PageHandler to the client  
	 */
	protected ServerWorker worker;
	
	/**
	 * Request attribute that will hold the total number of bytes sent (as a string) when a file 
	 * is getting served.   
	 */
	protected static final String TOTAL_BYTES_SENT_AFTER_SERVING = "";

	/**
	 * The name of the request attribute holding an error message to display
	 */
	protected static final String ERROR_ATTR = "";
	
	
	protected static final String SESSION_EXPIRED = "";

	public static final String LOGGED_IN_USER_AUTH_LEVEL = "";
	
	protected static final String MISSING_PARAM = "";

	protected static final String SMTP_TLS = "TLS";
	protected static final String SMTP_SSL = "SSL";
	protected static final String SMTP_NO_SECURITY = "";

	public static final String LOGGED_IN_USER_NAME = "";

	
	/**
	 * Saves the canonical URL as a request attribute, logging a warning when it 
	 * does not have the expected form
	 * 
	 * @param urlPathName - The canonical URL 
	 */
	public void setCanonicalUrl(String urlPathName)
	{
		if (urlPathName == null) 
		{
			return;
		} 
		else 
		{
			if (urlPathName.startsWith(StringDecoder.decode("")) == false
					&& urlPathName.contains(StringDecoder.decode("")) == false) 
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + urlPathName);
			}

			request.setAttribute(StringDecoder.decode(""), urlPathName);
		}
	}

	
	/** 
	 * Save the list of breadcrumbs to the page and create one using the 
	 * arguments passed 
	 */
	protected void addBreadcrum(BreadcrumbHolder parentCategoryNameLink, BreadcrumbHolder currentLink, String title) {
		List<BreadcrumbHolder> crumList = addBreadcrumHome();
		crumList.add(parentCategoryNameLink);
		crumList.add(currentLink);

		crumList.add(new BreadcrumbHolder("" /* No link */, title, ""));
	}

	
	/**
	 * Get a delimited list of all session attributes. 
	 *  
	 * @return The list of all session attributes (one attribute per line)
	 */
	protected String getAllSessionAttributes()
	{
		StringBuffer sb = new StringBuffer();

		String attName, attValue;
		
        Enumeration values;
    	
		for (values = request.getSession().getAttributeNames(); values.hasMoreElements() ;  )
		{
			attName = ((String) values.nextElement());
			attValue = request.getSession().getAttribute(attName) == null ? StringDecoder.decode("") : request.getSession().getAttribute(attName).toString();
			
			sb.append(attName + StringDecoder.decode("") + attValue + FileUtil.LINE_SEPARATOR);
		}

		return sb.toString();
	}

	
	/**
	 * Returns the User Agent information of the client
	 */
	protected String getUserAgent()
	{
		String UserAgent = request.getHeader(StringDecoder.decode(""));

		if (UserAgent == null)
		{
			return MISSING_PARAM;
		}

		return UserAgent.trim();
	}

	
	/**
	 * Send a redirect  
	 * 
	 * @param url 
	 */
	protected void sendRedirect(String url) 
	{
		try
		{
			response.sendRedirect(url);
		}
		catch (IOException e)
		{
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	
	/**
	 * Send a standard 500 response back to the browser  
	 */
	protected void send500() {
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IOException ex) {
			LoggingFW.log(30000, this, ex.getMessage());
		}
	}
	
	
	
	/**
	 * Retrieves the URL of the home page. 
	 * 
	 * @return String
	 */
	protected String getUrlForHomePage()
	{
		return StringDecoder.decode("");
	}


	/**
	 * Retrieves the http request headers.
	 * 
	 * @return Delimited (CR/LF) list of request header names and their values
	 */
	protected String getAllRequestHeaders() {
		String headerName;
		Enumeration headerNames = request.getHeaderNames();
		StringBuffer sb = new StringBuffer();
		for (; headerNames.hasMoreElements();) {
			headerName = (String) headerNames.nextElement();
			sb.append(headerName + StringDecoder.decode("") + (String) request.getHeader(headerName) + "\r\n");
		}

		return sb.toString();
	}

	
	/**
	 * Send a standard 400 response back to the browser  
	 */
	protected void send400() {
		try {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} catch (IOException ex) {
			LoggingFW.log(30000, this, ex.getMessage());
		}
	}

	/**
	 * Creates a header for content-disposition given a type and filename
	 * 
	 * @param type            - Generally, could be attachment or inline
	 * @param filename        - File name 
	 */
	protected String createContentDispositionHeader(String type, String filename) {
		String asciiFilename = Normalizer.normalize(filename, Normalizer.Form.NFD);
		asciiFilename = asciiFilename.replaceAll(StringDecoder.decode(""), "");
		
		String header = String.format(StringDecoder.decode(""), type, asciiFilename);

		// Append an encoded form of the name when it could not be kept as is
		if (!asciiFilename.equals(filename)) {
			try {
				String ecodededFileName = URLEncoder.encode(filename, "");
				ecodededFileName = ecodededFileName.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
				header += String.format(StringDecoder.decode(""), ecodededFileName);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		return header;
	}

	
	/**
	 * Process the page request. 
	 * <br>
	 *  
	 * @return True if the request could be handled by this Page Handler, false otherwise
	 */
	abstract public boolean handle();
	

	/**
	 * Get the request parameter specified  
	 *           
	 * @return The http parameter is returned as UTF8. Applications must make sure to also 
	 *         use UTF8 or higher when persisting. The method calls  
	 *         <code>parameter.getBytes(Constants.DEFAULT_BODY_CHARSET)</code> under-the-hood  
	 */
	protected String getRequestParameterAsUTF8(String paramName) 
	{
		String param = request.getParameter(paramName);
		
        if (param == null) 
        {
            return null;
        }
        
        return convertISO_8859_To_Utf8(param);
	}
	
	
	/**
	 * Retrieves all request parameters received from the caller, along with their values. 
	 * 
	 * @return Delimited (CR/LF) list of request parameter names and their values
	 */
	protected String getAllRequestParametersWithValue()
	{
		String paramName, paramValue;
        Enumeration paramNames;
        StringBuffer sb = new StringBuffer();

    	for ( paramNames = request.getParameterNames(); paramNames.hasMoreElements();)
        {
            paramName = (String) paramNames.nextElement();
            paramValue = request.getParameter(paramName);
            sb.append(paramName + StringDecoder.decode("") + paramValue + "\r\n");
        }
        
        return sb.toString();
	}

	
	/**
	 * Create a Mailer instance. 	
	 * 
	 * @return A new mailer instance using the default values from AppConfig
	 */
	public static Mailer getMailer(String smtpServerName) {

		Mailer mailer = getMailer();

		mailer.setServer(AppConfig.getInstance().getStringValue("", smtpServerName ));
		mailer.setDefaultSender(AppConfig.getInstance().getStringValue("", ""));

		return mailer;
	}

	
	/**
	 * Forward all http parameters to the page
	 * 
	 * @param origin     - HttpServletRequest containing the parameter
	 * @param target     - HttpServletResponse (not used)
	 */
	protected void forwardParams(HttpServletRequest origin, HttpServletResponse target) {
		String parameterName;
        for (Enumeration parameterNames = origin.getParameterNames(); parameterNames.hasMoreElements();) 
        {
            parameterName = (String)parameterNames.nextElement();
            origin.setAttribute(parameterName, origin.getParameter(parameterName) == null ? MISSING_PARAM : origin.getParameter(parameterName));
        }
	}

	
	/**
	 * Display plain text to the page  
	 *
	 * @param text
	 */
	protected void displayText(String text) {
		worker.sendText(text, request, response);
	}
	
	
	/**
	 * Create a random value and save it in session using the name passed as argument. 
	 * The new value will also be saved as a request attribute, so that the page 
	 * can use it.   
	 * 
	 * @param sessionAttributeName             - The name of the session variable to change its value
	 */
	protected void createVarNameInSession(String sessionAttributeName) {
		String value = FileUtil.randomString(15);
		request.getSession().setAttribute(sessionAttributeName, value);

		// Also set it as a request attribute to be used inside the page if needed 
		request.setAttribute(sessionAttributeName, value);
	}

	/**
	 * Retrieve the database connection  
	 * 
	 * @return The database connection used by this PageHandler 
	 */
	public Connection getDbConnection() {
		return this.dbConnection;
	}

	/**
	 * Display an error message to the user 
	 */
	protected void displayError(String errorMessageTitle, String errorMessage) {
		worker.showError(StringDecoder.decode("") + errorMessageTitle + StringDecoder.decode("") + errorMessage, request, response);
	}


	/**
	*  Retrieves the connecting request's URL (protocol://<host[:port]>). 
	*  If the request is on port 443 or 80 the port is not returned with the URL. i.e. 
	*  if user is connecting over port 443 the URL should be https://<host> and not https://<host>:443, 
	*  same holds true for port 80. 
	* <br>
	* Example   	: http://localhost
	* <br>
	* Example		: https://localhost:8080
	* <br>
	* 
	* @return String
	*/
	protected String getConnectingUrl()
	{
		String result = request.getScheme() + StringDecoder.decode("") + request.getServerName();

		// Add the port number only if a non-standard one is used
		if (request.isSecure() && request.getServerPort() == 443) {
			// Nothing to be added to the URL
		} else if (request.getServerPort() == 80) {
			// Nothing to be added to the URL
		} else {
			// Use non-standard http port
			result += StringDecoder.decode("") + request.getServerPort();
		}

		return result;
	}
	
	
	/**
	 * Forcefully convert the string from the given charset to utf8
	 */
	protected String convertISO_8859_To_Utf8(String s)
	{
		try 
		{
			// Re-decode the bytes that were read using the default body charset
			return new String(s.getBytes(Constants.DEFAULT_BODY_CHARSET), "");
		} 
		catch (UnsupportedEncodingException e) 
		{
			return s;
		}
	}
	
	
	/**
	 * Serves a local file. The method supports starting at an offset in order to allow resume while
	 * downloading a large file.  
	 * The http request and http response are members of the PageHandler
	 *
	 * @param input     - The File to be served to the browser
	 * @param asAttachment - True to send a content-disposition header so that the browser 
	 *                  saves the file instead of displaying it
	 * @param fileName  - Override the file name. If null or empty, the name of the file is used
	 * @param rangeStart - If greater than zero and less than the file length, serving starts at this 
	 *                     offset of the file
	 * 
	 * @return          - True if successful, false on failure
	 */
	protected boolean serveFile(File input, boolean asAttachment, String fileName, long rangeStart) {
		
		boolean result = false;
		
		// Verify the file exists 
		if (!input.exists()) 
		{
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return result;
		}
		
		// If fileName is null or empty, use the name of the file.
        if (null == fileName || fileName.trim().length() == 0) {
        	fileName = input.getName();
        }

		boolean ok = false;
        try {

        	// The content type is based on the file name 
        	MimeTypeMap mime = new MimeTypeMap();
        	addMimeTypes(mime);
        	String contentType =mime.getContentTypeFor(fileName);
            String encodedFileName = MimeUtility.encodeText(fileName, "", null);
            if (contentType==null) {
            	contentType = StringDecoder.decode("") + encodedFileName;
            } else {
            	contentType = contentType+ StringDecoder.decode("")+ encodedFileName;
            }
            
        	if (asAttachment) {
        		String headerOverwrite = createContentDispositionHeader("", fileName);
                this.response.setHeader("", headerOverwrite);
        	}
        	
            // Send the file mime. 
            this.response.setContentType(contentType);
            
        	// Set the content length only when it fits in an int
            if (input.length() < Integer.MAX_VALUE) 
            {
                this.response.setContentLength((int)(input.length() - rangeStart));
            } 
            else 
            {
            	LoggingFW.log(10000, this, StringDecoder.decode("") + input.length());
            	
            }

            // An extra response header is sent when this session attribute is set
            String limitFileDownload = (String)this.request.getSession().getAttribute("");
            if(limitFileDownload != null)
            {
	            this.response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
	            LoggingFW.log(10000, this, StringDecoder.decode("") + input.getPath());
            }
            

            // Send the file 
            ok = true;
            OutputStream responseStream = this.response.getOutputStream();
            long bytesServed = -1;
            long lengthExpected = input.length();
            String errorMessage = "";
			try {
				if (rangeStart > 0 && rangeStart < input.length()) {
					lengthExpected = input.length() - rangeStart;

					bytesServed = FileUtil.copyRangeToStream(input, responseStream, rangeStart, null);
				} else {
					bytesServed = FileUtil.copyToStream(input, responseStream);
				}
				result = true;
			} catch (Exception e) {
				if (e instanceof SocketException) {
					// The client closed the connection
					LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("")
							+ input.getPath());
										
										
				    bytesServed = -2;
				    errorMessage = StringDecoder.decode("") + e.getMessage();
				} else {
					LoggingFW.log(10000, this, StringDecoder.decode("") + input.getPath()
							+ StringDecoder.decode(""), e);
				    bytesServed = -3;
				    errorMessage = e.getClass().getName() + StringDecoder.decode("") + e.getMessage();
				}
			}

			responseStream.flush();
            responseStream.close();
            if (lengthExpected != bytesServed)
            {
            	LoggingFW.log(30000, this, StringDecoder.decode("") + input.getPath() + StringDecoder.decode("") 
    					+ bytesServed + StringDecoder.decode("") + lengthExpected + StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") 
    					+ errorMessage);
            }
            
        	// Record the number of bytes sent     
			this.request.setAttribute(TOTAL_BYTES_SENT_AFTER_SERVING, bytesServed + "");

        } catch (IOException e) {
        	if (!(e instanceof SocketException)) {
				LoggingFW.log(10000, this, e.getMessage(), e);
				if (ok == false) {
					displayInternalServerError();
				}
	        }
        }            

        
        return result;
	}
	

	/**
	 * Get the session attribute value if found otherwise a default value
	 */
	protected String getVarNameFromSession(String paramName) {
		String result = (String) request.getSession().getAttribute(paramName);
		if (result == null) {
			result =  StringDecoder.decode("");
		}
		
		return result;
	}


	/**
	 * Print the submitted URL request for debugging  
	 */
	protected void printSubmittedUrlRequest() {
		
		// First Part - of Url request
		String urlRequest = getPageUrlHost();
		String subUrlRequest = urlRequest.substring(0, urlRequest.length()-1);
		System.out.print(subUrlRequest);
		// Second Part - of Url request
		String subUrl = request.getRequestURI() + StringDecoder.decode("");
		System.out.print(subUrl);
		// Third Part - of Url request
		System.out.println(request.getQueryString());
				

	}
	
	public int getAuthorizationLevel() {
		return authorizationLevel;
	}

	/**
	* Adds a series of breadcrumbs to the local list. The local list is persisted to the actual request. 
	* 
	* @param listOfLinks - The breadcrumbs to add
	*/
	protected void addBreadcrum( List<BreadcrumbHolder> listOfLinks ) {
		List<BreadcrumbHolder> crumList = addBreadcrumHome();
		crumList.addAll(listOfLinks);
	}

	
	/**
	 * Get the (local) page url host that the request was part of.  
	 * 
	 * @return The page host  
	 */
	protected String getPageUrlHost() {
		return RequestUtil.getBaseUrl(request);
	}

	/** 
	 * Fill the page options as in &lt;Select field title&gt; using values fetched
	 * from the database   
	 */
	protected void fillPageOptions(String fileName, StringBuffer sb, int selectedID,
			int option, boolean toTruncate) {

		StringListQuery query = new StringListQuery(dbConnection);
		int numRecords;

		try {
			numRecords = query.execute(TemplateRenderer.formatNonEmpty(fileName) + StringDecoder.decode(""));

			// No items to display 
			if (numRecords <= 0) {
				return;
			}

			// Cycle through values and append them
			String optionAsSubject;
			do {

				// Skip the selected item
				if (query.getRecord().getID().intValue() == selectedID) {
					continue;
				}

				if (toTruncate) {
					// Use the trimmed subject
					optionAsSubject = query.getRecord().getTrimmedSubject();
				} else {
					optionAsSubject = query.getRecord().getSUBJECT();
				}

				if (option == 1) {
					sb.append(StringDecoder.decode("") + query.getRecord().getID() + StringDecoder.decode("") + optionAsSubject + StringDecoder.decode(""));
				} else if (option == 2) {
					sb.append(StringDecoder.decode("") + query.getRecord().getSHORTNAME() + StringDecoder.decode("") + optionAsSubject + StringDecoder.decode(""));
				} else if (option == 3) {
					sb.append(StringDecoder.decode("") + query.getRecord().getSHORTNAME() + StringDecoder.decode("") + optionAsSubject + StringDecoder.decode(""));
				} else if (option == 4) {
					sb.append(StringDecoder.decode("") + query.getRecord().getPARENTID().intValue()
							+ StringDecoder.decode("") + optionAsSubject + StringDecoder.decode(""));
				}

			} while (query.next());

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

	}

	

	/**
	 * Sets the response out stream. 
	 * 
	 * @param response   - The response out stream
	 */
	public void setResponse(HttpServletResponse response) 
	{
		this.response = response;
	}

	
	/**
	 * Send a standard 404 response back to the browser  
	 */
	protected void send404() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException ex) {
			LoggingFW.log(30000, this, ex.getMessage());
		}
	} 
	
	/**
	 * Displays a standardized response that is due to an unexpected program issue 
	 */
	protected void displayInternalServerError() 
	{
		if (request.getAttribute(ERROR_ATTR) == null) 
		{
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		} 
		else 
		{
			displayError(StringDecoder.decode(""), (String) request.getAttribute(ERROR_ATTR));
		}
	}

	
	/**
	 * Performs basic initialization by inheriting most of its values from the one supplied.  
	 * 
	 * @param parent               - The reference PageHandler that will be used as the reference.
	 */
	public void inheritFrom(PageHandler parent) 
	{
		setAuthorizationLevel(parent.getAuthorizationLevel());
		setDbConnection(parent.getDbConnection());
		setRequest(parent.request);
		setResponse(parent.response);
		setWorker(parent.worker);

	}
	
	/**
	 * Does the same thing as <code>serveFile(File input, boolean asAttachment, String fileName, long rangeStart)</code>
	 * by passing the rangeStart value of 0.  
	 * 
	 * @param input
	 * @param asAttachment
	 * @param fileName
	 * @return
	 */
	protected boolean serveFile(File input, boolean asAttachment, String fileName) {
		return serveFile(input, asAttachment, fileName, 0);
	}

	/**
	 * Does the same thing as <code>serveFile(File input, boolean asAttachment, String fileName, long rangeStart)</code>
	 * by passing null for file name and 0 for <code>rangeStart</code>.
	 * 
	 * @param input
	 * @param asAttachment
	 * @return
	 */
	protected boolean serveFile(File input, boolean asAttachment) {
		return serveFile(input, asAttachment, null);
	}

	/**
	 * Save the list of breadcrumbs to the page and create one using the 
	 * argument passed.  
	 *  
	 * @return The List<BreadcrumbHolder> of crum links. 
	 */
	protected List<BreadcrumbHolder> addBreadcrum(String title) {
		List<BreadcrumbHolder> crumList = addBreadcrumHome();

		crumList.add(new BreadcrumbHolder("" /* No link */, title, ""));
		
		return crumList;
	}

	/**
	 * Post a JSON string back to the client browser
	 * 
	 * @param jsonString          - The JSON string that should be transmitted to the client   
	 */
	protected void displayJson(String jsonString) {
		worker.sendRaw(jsonString, request, response);
	}
	
	
	/**
	 * Retrieves all request atributes (not to be confused with 
	 *  parameter names), along with their values. 
	 * 
	 * @return - list of request attribute names and their values (one attribute per line)
	 */
	protected String getAllRequestAttributes()
	{
		String paramName, paramValue;
        Enumeration paramNames;
        StringBuffer sb = new StringBuffer();
    	for ( paramNames = request.getAttributeNames(); paramNames.hasMoreElements();)
        {
            paramName = (String) paramNames.nextElement();
            paramValue = request.getAttribute(paramName) == null ? StringDecoder.decode("") : request.getAttribute(paramName).toString();
            
            sb.append(paramName + StringDecoder.decode("") + paramValue + FileUtil.LINE_SEPARATOR);
        }
        
        return sb.toString();
	}

	/**
	 * Displays a html page matching the file name passed as parameter
	 * 
	 * @param filename
	 */
	protected void displayDynamicPage(String filename) {
		request.setAttribute(StringDecoder.decode(""), filename);
		worker.forwardToPage(StringDecoder.decode(""), request, response);
		return;
	}
	
	
	/**
	 * Send a standard 401 response back to the browser  
	 */
	protected void send401() {
		try {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} catch (IOException ex) {
			LoggingFW.log(30000, this, ex.getMessage());
		}
	}

	
	/**
	 * Returns the client/browser base URL, built from the Host header
	 * 
	 * Example http://localhost
	 * Example https://localhost:443
	 * 
	 * @return base url
	 */ 
	protected String getCodeBase()
	{
		return request.getScheme() + StringDecoder.decode("") + getHostHeader();
	}

	/**
	 * Send a standard 403 response back to the browser  
	 */
	protected void send403() {
		try {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (IOException ex) {
			LoggingFW.log(30000, this, ex.getMessage());
		}
	}
	
	
	/**
	 * Sets the authorizationLevel of the PageHandler.
	 *
	 */
	public void setAuthorizationLevel( int authorizationLevel )
	{
		this.authorizationLevel = authorizationLevel;
	}
	

	protected void displayXML(String xml, String style) {
		worker.sendStyledXml(xml, request, response, style);
	}
	
	/**
	 * Debugging functionality  
	 */
	protected void printParameters() {
		String paramName;
		for (Enumeration paramNames = request.getParameterNames(); paramNames.hasMoreElements();) {
			paramName = (String) paramNames.nextElement();
			System.out.println(paramName + StringDecoder.decode("") + request.getParameter(paramName));
		}
		
	}
	

	/**
	 * Add the mime types defined in a properties file of the config folder.  
	 * 
	 * @param mimeTypes - The mime types instance  
	 */
	protected void addMimeTypes(MimeTypeMap mimeTypes) {
		
		File f = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		if (f.exists()) {
			try {
				FileReader fr = new FileReader(f);
				Properties props = new Properties();
				props.load(fr);
				fr.close();
				String ext;
				for (Enumeration e = props.keys(); e.hasMoreElements();) {
					ext = e.nextElement().toString();
					mimeTypes.addMapping(ext, props.getProperty(ext));
				}
				
			} catch (Exception e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
			
		}
	}

	/**
	 * Send a standard 503 response back to the browser  
	 */
	protected void send503() {
		try {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		} catch (IOException ex) {
			LoggingFW.log(30000, this, ex.getMessage());
		}
	}

	
	/**
	 * Wrapper: Post a string back to the client browser
	 * 
	 * @param htmlString          - The HTML string that should be transmitted to the client   
	 */
	protected void displayRawHtml(String htmlString) {
		worker.sendRaw(htmlString, request, response);
	}
	
	/**
	 * Set the Worker to be utilized
	 */
	public void setWorker(ServerWorker worker)
	{
		this.worker = worker;
	}

	
	/**
	 * Set the database reference to be utilized
	 */
	public void setDbConnection(Connection dbConnection) 
	{
		this.dbConnection = dbConnection;
	}

	
	
	/**
	 * Wrapper: Post a string  back to the client browser
	 * 
	 * @param xml          - The xml string that should be transmitted to the client
	 */
	protected void displayXML(String xml) {

		worker.sendXml(xml, request, response);
	}

	

	/**
	 * Returns the Shopping Cart Instance associated with the current session
	 */
	protected Cart getShoppingCart()
	{
		Cart cart = (Cart) request.getSession().getAttribute(StringDecoder.decode(""));
		if (cart != null)
		{
			return cart;
		}
		
		cart = new Cart();
		request.getSession().setAttribute(StringDecoder.decode(""), cart);
		
		return cart;
	}

	
	
	/**
	 * Retrieves all request parameters received from the caller that start with the given string. 
	 * 
	 * @param matchPattern - Retrieves only request parameters that start with this string
	 *
	 * @return List<String> of request parameter names 
	 */
	protected List<String> getParameterNamesStartingWith(String matchPattern)
	{
		List<String> matches = new ArrayList<String>();
		
		String paramName;
        Enumeration paramNames;
    	for ( paramNames = request.getParameterNames(); paramNames.hasMoreElements();)
        {
            paramName = (String) paramNames.nextElement();
            
            if (paramName.startsWith(matchPattern))
            {
            	matches.add(paramName);
            }
        }
        
        return matches;
	}
	
	/**
	 * Tests the parameterValue for suspicious values.  
	 * 
	 * @param paramName                       
	 * @param paramValue            
	 * @param isStrict
	 * @returns false if the value should be filtered out and true if it should be passed.
	 */
	public static boolean isParameterValueKosher(String paramName, String paramValue, boolean isStrict)
	{
	
		boolean isThisServletPotentiallyFlawed = isStrict;                                  
		   	
		// Make sure to compare using lower case
		String paramValueToLowerCase = paramValue.toLowerCase();

		if (paramValueToLowerCase.indexOf(StringDecoder.decode("")) >= 0 ||
		    paramValueToLowerCase.indexOf(StringDecoder.decode("")) >= 0 )
		{
			return false;
		}

		if (paramValueToLowerCase.indexOf(StringDecoder.decode("")) >= 0 ||
		    paramValueToLowerCase.indexOf(StringDecoder.decode("")) >= 0 )
		{
			return false;
		}

		if (paramValueToLowerCase.indexOf(StringDecoder.decode("")) >= 0 ||
			paramValueToLowerCase.indexOf(StringDecoder.decode("")) >= 0 )
		{
			return false;
		}
				

		if (paramValueToLowerCase.indexOf(StringDecoder.decode("")) >= 0)
		{
			return false;
		}
		
		
		// For strict control, check for possible HTML tags
		if (isThisServletPotentiallyFlawed && !AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) 
		{
			int firstLessThan = paramValue.indexOf('<');
			int firstGreaterThan = paramValue.indexOf('>');
			int firstSlash = paramValue.indexOf(StringDecoder.decode(""));
			if (firstLessThan >= 0)
			{
				if (firstGreaterThan > firstLessThan && firstSlash > firstGreaterThan)
				{
					return false;
				}
			}
		}  
    
		return true;
	}
	
	
	/**
	 * Retrieves the connecting request's URL (protocol://[host:port]) with path. 
	 * <br>
	 * Example https://localhost/test/page
	 * <br>
	 * 
	 * @return String
	 */
	protected String getConnectingUrlWithPath()
	{
		String pathInfo = request.getRequestURI();
		if (pathInfo == null)
		{
			return getConnectingUrl();
		}
		else
		{
			return getConnectingUrl() + pathInfo;
		}
	}	


	/**
	 * Set the request character encoding of the servlet context if one is not explicitly specified.  
	 */
	protected void setRequestCharsetToUtf8()
	{
		// The context may be missing
		if (ContextHolder.getInstance().getContext() != null && ContextHolder.getInstance().getContext().getRequestCharacterEncoding() == null)
		{
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			ContextHolder.getInstance().getContext().setRequestCharacterEncoding("");
		}
	}

	/**
	 * Create a Mailer instance and return the object to the caller. The mailer is 
	 * based on the default configuration.  	
	 * 
	 * @return A new mailer instance using the default values from AppConfig
	 */
	public static Mailer getMailer() {
		String smtpUserName = AppConfig.getInstance().getStringValue("");
		String smtpPassword = AppConfig.getInstance().getStringValue("");
		String smtpServerName = AppConfig.getInstance().getStringValue("", 
				"");
		int smtpServerPort = AppConfig.getInstance().getIntValue("",25);
		
		if (smtpServerPort != 25) {
			smtpServerName += StringDecoder.decode("") + smtpServerPort;
		}

		String smtpSecurity = AppConfig.getInstance().getStringValue("", SMTP_NO_SECURITY);

		boolean ssl = smtpSecurity.equalsIgnoreCase(SMTP_SSL);
		boolean tls = smtpSecurity.equalsIgnoreCase(SMTP_TLS);

		// If username is blank, assume no authentication is required.
		boolean smtpRequiresAuthentication = smtpUserName.length() > 0;
	
		return new Mailer(smtpServerName, smtpUserName, smtpPassword, smtpRequiresAuthentication, tls, ssl);
	}
	
	
	/**
	 * Checks if the request parameters contain any known high security risk value.
	 * Empty values are not checked.
	 * 
	 * @param isStrict		indicates whether the stricter checks apply
	 *  
	 * @return false if any of the parameter fails the security check. true if none of the tests flags an error.
	 */
	public boolean validateRequestParameters(boolean isStrict)
	{
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")))
		{
			return true;
		}
			
		Enumeration paramNames;
    	String parameterName, parameterValue;
		for (paramNames = request.getParameterNames(); paramNames.hasMoreElements(); )
		{
			parameterName = (String) paramNames.nextElement();
			parameterValue = request.getParameter(parameterName);
			
			if (parameterValue != null)
			{
				if (parameterValue.isEmpty())
				{
					continue;
				}
				else if (isParameterValueKosher(parameterName, parameterValue, isStrict) == false)
				{
            		LoggingFW.log(30000, this, StringDecoder.decode("") + 
            				ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + parameterName + StringDecoder.decode("") + parameterValue);
            		return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Decodes numeric character entities (such as "&amp;#39;") in the string.
	 * Whenever an ampersand followed by '#' is not followed by digits, the 
	 * collected characters are kept as they are and a message is logged. 
	 * 
	 * @param  s                        - String to be decoded
	 * 
	 */
	protected String decodePostedString(String s)
	{
	    StringBuffer result;

	    int pos;
	 
	    result = new StringBuffer(s.length());

	    char[] cc = s.toCharArray();
	    int state = 0;
	    StringBuffer sb = new StringBuffer();

	    for (pos = 0; pos < cc.length; ++pos)
	    {
	        switch (cc[pos])
	        {
	            case ';':
	                if (state == 1)
	                {
	            		result.append((char)Integer.parseInt(sb.toString()));
	                	
	                    sb.setLength(0);
	                    state = 0;
	                }
	                else
	                {
	                    result.append(cc[pos]);
	                }
	                break;

	            case '&':
	            	if (pos < cc.length - 1 && cc[pos + 1] == '#') {
	            		state = 1;
	            		pos++;
	            	} else {
	            		result.append(cc[pos]);
	            	}
	            	
	                break;

	            default:
	                if (state == 0)
	                {
	                    result.append(cc[pos]);
	                    break;
	                } else if (state == 1) {
	                	if (Character.isDigit(cc[pos])) {
	                		sb.append(cc[pos]);
	                		break;
	                	}
	                	
	                	LoggingFW.log(30000, this, StringDecoder.decode("") + s);
	                	state = 0;
	                	result.append(sb.toString());
	                	result.append(cc[pos]);
	                	sb.setLength(0);
	                	break;
	                }

	        }
	    }

	    
	    /*
	     * If this condition is true, we have an unterminated "&#" entity at
	     * the end of the input.
	     */
	    if (sb.length() > 0)
	    {
    		result.append((char)Integer.parseInt(sb.toString()));
	    }
	 
	    return result.toString();
	}
	


	/** 
	 * Save the list of breadcrumbs to the page and create one using the 
	 * arguments passed. 
	 * 
	 * @param parentCategoryNameLink 
	 * @param title
	 */
	protected void addBreadcrum(BreadcrumbHolder parentCategoryNameLink, String title) {
		List<BreadcrumbHolder> crumList = addBreadcrumHome();
		crumList.add(parentCategoryNameLink);

		crumList.add(new BreadcrumbHolder("" /* No link */, title, ""));

	}

	/**
	 * Dispatch request to a *.jsp page. 
	 *  
	 * @param jsp - The name of the jsp page (including path).
	 */
	protected void dispatchToJsp(String jsp) 
	{
		if (jsp == null)
		{
			return;
		}

		// Flag the request when a user is logged in
		if (request.getSession().getAttribute(LOGGED_IN_USER_NAME) != null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		if (jsp.startsWith(""))
		{
			worker.forwardToJsp(jsp, request, response);
		}
		else
		{
			worker.forwardToJsp("" + jsp, request, response);
		}

	}

	/**
	 * Prepare the page to display a question to the user.
	 *   
	 * @param questionTitle       - Question title
	 * @param questionDescription - Description for the question 
	 * @param questionValue       - Value associated with the question
	 */
	protected void askQuestion(String questionTitle, String questionDescription, String questionValue)
	{
		request.setAttribute(StringDecoder.decode(""), questionTitle);
		request.setAttribute(StringDecoder.decode(""), questionDescription);
		request.setAttribute(StringDecoder.decode(""), questionValue);
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	

	/**
	 * Remove the shopping cart associated with the current session  
	 */
	protected void removeShoppingCart()
	{
		getShoppingCart().clear();
		request.getSession().removeAttribute(StringDecoder.decode(""));
	}

	
	/**
	 * Sets the request made by client
	 */
	public void setRequest( HttpServletRequest request )
	{
		this.request = request;
	}

	/**
	 * Retrieve the text that a static-html page will output. 
	 * 
	 * @param nType_i                       Document type
	 * @param fourDigitCountry
	 * @param isToFallbackToEnglish         Indicates whether or not the search for the desired page should 
	 *                                      fall back to the default version if not found for the specified country  
	 * 
	 * @return The page contents or an empty string as default value 
	 */
	protected String getPageContents(Connection dbConnection, String nType_i, String fourDigitCountry, boolean isToFallbackToEnglish)
	{
		String result = "";
		
		// Simply: Find the first and display it ...
		TemplateRenderer renderer = new TemplateRenderer();
		ExMAPPING homeMapping = renderer.findMapping(dbConnection, nType_i, fourDigitCountry);   
		if (homeMapping == null && isToFallbackToEnglish)
		{
			// Try the fallback version
			homeMapping = renderer.findMapping(dbConnection, nType_i, "");
		}	

		if (homeMapping != null)
		{
			LoggingFW.log(10000, this, StringDecoder.decode("") + homeMapping.getID().toString());
				
			result = renderer.renderMappingMode(dbConnection, homeMapping, true, request, null);
	
			if (result == null)
			{
				result = "";	
			}
		}

		return result;
	}

	
	
	/**
	 * Retrieves the HOST request header  
	 * 
	 * @return The Host header
	 */
	protected String getHostHeader()
	{
		String hostHeader = request.getHeader(StringDecoder.decode(""));
		if (hostHeader == null)
		{
			return MISSING_PARAM;
		}
		
		return  hostHeader.trim();
	}

	/**
	 * Creates the handler and sets the request character encoding if needed.
	 */
	public PageHandler()
	{
		setRequestCharsetToUtf8();
	}
}
