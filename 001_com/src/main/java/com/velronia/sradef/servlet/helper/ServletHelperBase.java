package com.velronia.sradef.servlet.helper;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.QueryResultList;
import com.velronia.sradef.pricing.Cart;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.server.TomcatSettings;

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

import unnamed.ThemeUtil;

/*
 * This is the base class for all helper classes. Helpers manage logic of their respective servlets. 
 * This base class provides generic services and methods that are useful to all of its sub-classes.
 * 
 * The abstract method common to all helper classes is called handle(). Sub-classes implement it.
 */
public abstract class ServletHelperBase extends WorkerHandler {
	
	// All subclasses of this class must implement this method
	public abstract boolean handle();
	
	// Constants
	protected static final String SESSION_EXPIRED = "";
	protected static final String MISSING_PARAM = "";
	protected static final String SMTP_TLS = "TLS";
	protected static final String SMTP_SSL = "SSL";
	protected static final String TOTAL_BYTES_SENT_AFTER_SERVING = "";
	protected static final String ERROR_ATTR = "";
	protected static final String SMTP_NO_SECURITY = "";
	
	public static final String LOGGED_IN_USER_NAME = "";
	public static final String LOGGED_IN_USER_AUTH_LEVEL = "";

	

	/*
	 * Stores the canonical URL as a request attribute. URLs that do not start with "app" and do not
	 * contain the expected marker are logged.
	 */
	public void setCanonicalUrl(String url) {
		if(url == null) {
			return;
		}
		if(!url.startsWith("app") && !url.contains(ThemeUtil.decode(""))) {
			LoggingFW.log(40000, this, ThemeUtil.decode("")+url);
		}
		request.setAttribute(ThemeUtil.decode(""), url);
	}
	
	
	

	/*
	 * Method sends a file to client (browser).
	 */
	protected boolean serveFile(File f, boolean forceDownload, String filename) {
		return serveFile(f, forceDownload, filename, 0);		// 0 offset means start from the beginning
	}

	/*
	 * Sends a file to client (browser) using the file's own name.
	 */
	protected boolean serveFile(File f, boolean forceDownload) {
		return serveFile(f, forceDownload, null);
	}


	
	/*
	 * Makes sure the container decodes the request with the expected charset.
	 */
	public ServletHelperBase() {
		setRequestCharsetToUtf8();
	}


	/*
	 * Returns a mailer configured from the application settings. The sender address comes from the
	 * configuration and falls back to the given value.
	 */
	public static JavaMailWrapper getMailer(String from) {
		
		// Load values from the SRADEF config file
		JavaMailWrapper ret = getMailer();
		ret.setEmail(AppConfig.getInstance().getStringValue(ThemeUtil.decode(""), from));
		
		ret.setActualName(AppConfig.getInstance().getStringValue("", ""));
		return ret;
	}

	/*
	 * Creates a mailer from the SMTP settings in the configuration. The port is appended to the host
	 * when it is not 25; authentication is used when a user name is set.
	 */
	public static JavaMailWrapper getMailer() {
		String user=AppConfig.getInstance().getStringValue("");
		String password=AppConfig.getInstance().getStringValue("");
		String host=AppConfig.getInstance().getStringValue("", "");
		int port=AppConfig.getInstance().getIntValue("", 25);
		if(port!=25){
			host=host+ThemeUtil.decode("")+port;
		}
		String security=AppConfig.getInstance().getStringValue("", "");
		boolean useSsl=security.equalsIgnoreCase(SMTP_SSL);
		boolean useTls=security.equalsIgnoreCase(SMTP_TLS);
		return new JavaMailWrapper(host, user, password, user.length()>0, useTls, useSsl);
	}


	/*
	 * Sends a redirect to the given URL.
	 */
	protected void sendRedirect(String url) {
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	/*
	 * Sends back a 404 status code to the client.
	 */
	protected void send404() {
		try {
			response.sendError(404);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	/*
	 * Sends back a 403 status code to the client.
	 */
	protected void send403() {
		try {
			response.sendError(403);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	/*
	 * Sends back a 400 status code to the client.
	 */
	protected void send400() {
		try {
			response.sendError(400);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	/*
	 * Sends back a 401 status code to the client.
	 */
	protected void send401() {
		try {
			response.sendError(401);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	/*
	 * Sends back a 500 status code to the client.
	 */
	protected void send500() {
		try {
			response.sendError(500);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	/*
	 * Sends back a 503 status code to the client.
	 */
	protected void send503() {
		try {
			response.sendError(503);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}



	/*
	 * Liberal check for the parameter value.
	 */
	public static boolean isParameterValueKosher(String name, String value,
			boolean checkPureAscii) {
		
		String tmp=value.toLowerCase();
		
		if(
				tmp.indexOf(ThemeUtil.decode(""))>=0 ||
				tmp.indexOf(ThemeUtil.decode(""))>=0 ||
				tmp.indexOf(ThemeUtil.decode(""))>=0 ||
				tmp.indexOf(ThemeUtil.decode(""))>=0 ||
				tmp.indexOf(ThemeUtil.decode(""))>=0 ||
			    tmp.indexOf(ThemeUtil.decode(""))>=0
		){
			return false;
		}
		
		if(tmp.indexOf(ThemeUtil.decode(""))>=0){
			return false;
		}		
		
		if(checkPureAscii && 
				!AppConfig.getInstance().getBooleanValue(ThemeUtil.decode(""))
		){
			int first,second,third;
			if((first=value.indexOf('<'))>=0 && (second=value.indexOf('>'))>first && (third=value.indexOf(ThemeUtil.decode("")))>second){
				return false;
			}
		}
		return true;
	}

	
	
	/*
	 * Gets a list of rquest parameter names which start with a particular string
	 */
	protected List<String> getParameterNamesStartingWith(String start) {
		List<String> ret=new ArrayList<String>();
		Enumeration en=request.getParameterNames();
		while(en.hasMoreElements()){
			String tmp=(String)en.nextElement();
			if(tmp.startsWith(start)){
				ret.add(tmp);
			}
		}
		return ret;
	}

	
	
	
	/*
	 * This method checks all the request parameters for suspicious content. 
	 * It is the responsibility of the helper class to check the parameters
	 * that are it is interested in. 
	 * 
	 * Returns true when all the parameters checkout to be OK.
	 * Returns false when an invalid/malicious parameter is found.
	 * Empty values are skipped, and a configuration switch turns the check off.
	 */
	public boolean validateRequestParameters(boolean checkPureAscii) {
		if(AppConfig.getInstance().getBooleanValue(ThemeUtil.decode(""))){
			return true;
		}
		Enumeration en=request.getParameterNames();
		while(en.hasMoreElements()){
			String tmp=(String)en.nextElement();
			String val;
			if((val=request.getParameter(tmp))!=null){
				if(val.isEmpty()){
					continue;
				}
				if(!isParameterValueKosher(tmp, val, checkPureAscii)){
					LoggingFW.log(30000, this, 
							ThemeUtil.decode("")+ClientAddressResolver.getClientAddress(request)+ 
							ThemeUtil.decode("")+tmp+
							ThemeUtil.decode("")+val);
					return false;
				}
			}
		}
		return true;
	}

	
	/*
	 * Decodes numeric character references (&#NNN;) in a posted string.
	 */
	protected String decodePostedString(String str) {
		StringBuffer buf=new StringBuffer(str.length());
		char[] charArr=str.toCharArray();

		int STATE_NORMAL=0;
		int STATE_ENTITY=1;

		int entityState=STATE_NORMAL;

		StringBuffer tokenBuf=new StringBuffer();
		int index;
		for(index=0; index<charArr.length; index++){
			switch(charArr[index]){
				case '&':
					if(index<charArr.length-1 && charArr[index+1]=='#'){
						index++;
						entityState=STATE_ENTITY;
					}else{
						buf.append(charArr[index]);
					}
					continue;
				case ';':
					if(entityState==STATE_ENTITY){
						char val=(char)Integer.parseInt(tokenBuf.toString());
						tokenBuf.setLength(0);		// reset
						buf.append(val);
						entityState=STATE_NORMAL;
					}
					continue;
				default:
			}

			if(entityState==STATE_NORMAL){
				buf.append(charArr[index]);
			}else if(entityState==STATE_ENTITY){
				if(!Character.isDigit(charArr[index])){
					LoggingFW.log(30000, 
							this, ThemeUtil.decode("")+str);
					entityState=STATE_NORMAL;
					buf.append(tokenBuf.toString());
					buf.append(charArr[index]);
					tokenBuf.setLength(0);
				}else{
					tokenBuf.append(charArr[index]);
				}
			}
		}

		if(tokenBuf.length()>0){
			buf.append((char)Integer.parseInt(tokenBuf.toString()));
		}

		return buf.toString();
	}
	
	
	
	/*
	 * Sets the authorization level of the user.
	 */
	public void setAuthorizationLevel(int cTemp) {
		authorizationLevel=cTemp;
	}

	
	/*
	 * Returns a list of all attributes in the request
	 */
	protected String getAllRequestAttributes() {
		Enumeration en=request.getAttributeNames();
		StringBuffer sb=new StringBuffer();
		while(en.hasMoreElements()){
			String tmp=(String)en.nextElement();
			String val=request.getAttribute(tmp)==null?ThemeUtil.decode(""):request.getAttribute(tmp).toString();
			sb.append(tmp+ThemeUtil.decode("")+val+FileUtil.LINE_SEPARATOR);
		}
		return sb.toString();
	}
	

	/*
	 * Returns a string containing name-value pairs of all session attributes.
	 */
	protected String getAllSessionAttributes() {
		Enumeration en=request.getSession().getAttributeNames();
		StringBuffer sb=new StringBuffer();
		while(en.hasMoreElements()){
			String tmp=(String)en.nextElement();
			String val=request.getSession().getAttribute(tmp)==null?ThemeUtil.decode(""):request.getSession().getAttribute(tmp).toString();
			sb.append(tmp+ThemeUtil.decode("")+val+FileUtil.LINE_SEPARATOR);
		}
		return sb.toString();
	}

	
	/*
	 * Returns a list of all headers in the request
	 */
	protected String getAllRequestHeaders() {
		Enumeration  en=request.getHeaderNames();
		StringBuffer sb=new StringBuffer();
		while(en.hasMoreElements()){
			String tmp=(String)en.nextElement();
			String val=request.getHeader(tmp);
			sb.append(tmp+ThemeUtil.decode("")+val
					+"\r\n"
				);
		}
		return sb.toString();
	}
	

	/*
	 * Returns a list of all parameters in the request
	 */
	protected String getAllRequestParametersWithValue() {
		Enumeration en=request.getParameterNames();
		StringBuffer sb=new StringBuffer();
		while(en.hasMoreElements()){
			String tmp=(String)en.nextElement();
			String val=request.getParameter(tmp);
			sb.append(tmp+ThemeUtil.decode("")+val
					+"\r\n"
				);
		}
		return sb.toString();
	}
	


	/*
	 * Gets the user agent value from the request headers. Returns empty string if it is missing.
	 */
	protected String getUserAgent() {
		String ret=request.getHeader(ThemeUtil.decode(""));
		if(ret==null){
			return "";
		}
		return ret.trim();
	}
	
	
	/*
	 * Gets the trimmed value of the host header. Returns empty string if such header does not exist.
	 */
	protected String getHostHeader() {
		String ret=request.getHeader(ThemeUtil.decode(""));
		if(ret==null){
			return "";
		}
		return ret.trim();
	}
	
	/*
	 * The code base: the scheme followed by the host header. DOES NOT POINT to a particular page.
	 */
	protected String getCodeBase() {
		return request.getScheme()+ThemeUtil.decode("")+getHostHeader();
	}

	
	/*
	 * Returns the scheme and server name as seen by this servlet, followed by the port unless it is
	 * the default one.
	 */
	protected String getConnectingUrl() {
		String ret=request.getScheme()+ThemeUtil.decode("")+request.getServerName();
		if(request.isSecure() && request.getServerPort()==443){
			return ret;
		}else if(request.getServerPort()==80){
			return ret;
		}
		ret+=ThemeUtil.decode("")+request.getServerPort();
		return ret;
	}


	/*
	 * Same thing as above but appends the request URI to it.
	 */
	protected String getConnectingUrlWithPath() {
		String path=request.getRequestURI();
		if(path==null){
			return getConnectingUrl();
		}
		return getConnectingUrl()+path;
	}
	
	/*
	 * Prints requested page merged with the query string.
	 */
	protected void printSubmittedUrlRequest() {
		String before=getPageUrlHost();
		before=before.substring(0, before.length()-1);		// drop the last character
		System.out.print(before);
		
		String path=request.getRequestURI();
		System.out.print(path+ThemeUtil.decode(""));
		System.out.println(request.getQueryString());
	}
	
	
	protected void printParameters() {
		Enumeration en=request.getParameterNames();
		while(en.hasMoreElements()){
			String key=(String)en.nextElement();
			System.out.println(key+ThemeUtil.decode("")+request.getParameter(key));
		}
	}

	/*
	 * Copies every request parameter into a request attribute of the same name.
	 */
	protected void forwardParams(HttpServletRequest req, HttpServletResponse resp) {
		Enumeration en=req.getParameterNames();
		while(en.hasMoreElements()){
			String key=(String)en.nextElement();
			req.setAttribute(key, req.getParameter(key)==null?"":req.getParameter(key));
		}
	}
	
	
	/*
	 * Takes the database connection, authorization level, request, response and worker
	 * from the 'from' helper.
	 */
	public void inheritFrom(ServletHelperBase from) {
		setAuthorizationLevel(from.getAuthorizationLevel());
		setDbConnection(from.getDbConnection());
		setRequest(from.request);
		setResponse(from.response);
		setWorker(from.worker);
	}


	/*
	 * Sends the error to the user in a polished friendly way.
	 */
	protected void displayError(String sub, String str) {
		worker.displayError(
				ThemeUtil.decode("")+sub+ThemeUtil.decode("")+str, 
				request, response);
	}

	
	protected void displayInternalServerError() {
		if(request.getAttribute(ERROR_ATTR)==null) {
			displayError(ThemeUtil.decode(""), ThemeUtil.decode(""));
		}else {
			displayError(ThemeUtil.decode(""), (String)request.getAttribute(ERROR_ATTR));
		}
	}
	

	
	/*
	 * Sends a file to the client starting at the given offset. Returns true when the file was
	 * written without an error.
	 */
	protected boolean serveFile(File f, boolean forceDownload, String filename, long seek) {
		
		boolean servedFully=false;
		boolean didSendHeaders=false;
		
		// sanity check
		if(!f.exists()){
			displayError(ThemeUtil.decode(""), ThemeUtil.decode(""));
			return servedFully;
		}

		if(filename==null || filename.trim().length()==0 ){
			filename=f.getName();
		}

		try {
			
			// Get the content-type
			MimeTypeMap mimes=new MimeTypeMap();
			addMimeTypes(mimes);
			String type=mimes.getContentTypeFor(filename);

			if(type==null){
				type=ThemeUtil.decode("")+MimeUtility.encodeText(filename, "", null);
			}else{
				type=type+ThemeUtil.decode("")+MimeUtility.encodeText(filename, "", null);
			}
			
			// If the client wants the file to be viewed inline or forced download?
			String disposition = "";
			if(forceDownload){
				disposition=createContentDispositionHeader(disposition, filename);
				response.setHeader("", disposition);
			}

			response.setContentType(type);
			
			if(f.length() < Integer.MAX_VALUE){
				response.setContentLength((int)(f.length()-seek));
			}else{
				LoggingFW.log(10000, this, ThemeUtil.decode("")+f.length());
			}

			
			// Additional download headers
			String finalSrc=(String)request.getSession().getAttribute("");
			if(finalSrc!=null){
				response.setHeader(ThemeUtil.decode(""), ThemeUtil.decode(""));
				
				LoggingFW.log(10000, this, ThemeUtil.decode("")+f.getPath());
			}
			
			// Indicate that headers have beens set.
	        didSendHeaders = true;

	        OutputStream stream = response.getOutputStream();
			
			long b = 0;
			long t = f.length();
			String serverMessage="";
			try {
				if(seek>0 && seek<f.length()){
					t = f.length()-seek;
					b = FileUtil.copyToStream(f, stream, seek, null);
				}else{
					b = FileUtil.copyToStream(f, stream);
				}
				servedFully=true;
			}catch(Exception e){
				if(e instanceof SocketException){
					LoggingFW.log(10000, this, ThemeUtil.decode("")+e.getMessage()+ThemeUtil.decode("")+f.getPath());
					
					b = -2;
					serverMessage=ThemeUtil.decode("")+e.getMessage();
				}else{
					LoggingFW.log(10000, this, ThemeUtil.decode("")+f.getPath()+ThemeUtil.decode(""), e);
					
					b = -3;
					serverMessage=e.getClass().getName()+ThemeUtil.decode("")+e.getMessage();
				}
			}
			
	        stream.flush();
	        stream.close();
	        if(t!=b){
	        	LoggingFW.log(30000, this, ThemeUtil.decode("")+f.getPath()+ThemeUtil.decode("")+b+ThemeUtil.decode("")+t
	        					+ThemeUtil.decode("")+ClientAddressResolver.getClientAddress(request)+ThemeUtil.decode("")+serverMessage
	        	);
	        }
	        request.setAttribute(TOTAL_BYTES_SENT_AFTER_SERVING, ""+b);
		} catch (IOException e) {
			if(!(e instanceof SocketException)){
				LoggingFW.log(10000, this, e.getMessage(), e);
				if(!didSendHeaders) {
					displayInternalServerError();
				}
			}
		}
		return servedFully;
	}

	
	/*
	 * Builds the disposition header value from the normalized file name. When normalizing changed
	 * the name, an encoded form of the original name is appended.
	 */
	protected String createContentDispositionHeader(String disposition,
			String filename) {
		String normalized=Normalizer.normalize(filename, Normalizer.Form.NFD).replaceAll(ThemeUtil.decode(""), "");
		disposition= String.format(ThemeUtil.decode(""), disposition, normalized);		
		if(!normalized.equals(filename)) {
			try {
				filename=java.net.URLEncoder.encode(filename, "");
				filename=filename.replaceAll(ThemeUtil.decode(""), ThemeUtil.decode(""));
				disposition+=String.format(ThemeUtil.decode(""), filename);		
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return disposition;
	}
	

	/*
	 * Stores the page content in the request and forwards to the dynamic page.
	 */
	protected void displayDynamicPage(String temp) {
		request.setAttribute(ThemeUtil.decode(""), temp);
		worker.dispatchToJSP(
				ThemeUtil.decode(""), 
				request,
				response);
	}
	
	protected void displayJson(String temp) {
		worker.writeRaw(
				temp, 
				request,
				response);
	}	

	/*
	 * displays text to the client
	 */
	protected void displayText(String temp) {
		worker.displayPlainText(
				temp, 
				request,
				response);
	}	


	protected void displayRawHtml(String temp) {
		worker.writeRaw(
				temp, 
				request,
				response);
	}	

	/*
	 * Displays XML in the browser
	 */
	protected void displayXML(String s) {
		worker.displayXMLMessage(
				s, 
				request,
				response);
	}
	
	/*
	 * Displays XML with the given content type
	 */
	protected void displayXML(String s, String contentType) {
		worker.showContent(
				s, 
				request,
				response, contentType);
	}
	


	
	
	/*
	 * Dispatch the request to a local JSP page
	 */
	protected void dispatchToJsp(String jsp) {
		if(jsp==null){
			return;
		}
		if(request.getSession().getAttribute(LOGGED_IN_USER_NAME)!=null){
			request.setAttribute(ThemeUtil.decode(""), ThemeUtil.decode(""));
		}
		if(jsp.startsWith("")){
			worker.dispatchToJSP(jsp, request, response);
		}else{
			worker.dispatchToJSP(""+jsp, request, response);
		}
	}

	/*
	 * Gets contents of the page to be included inside a parent.
	 * When the page is not found and mini is true, the default sub-category is tried.
	 */
	protected String getPageContents(Connection con, String cat, String subcat, boolean mini){
		PageIncludeProcessor proc=new PageIncludeProcessor();

		// Find the page in the mapping table
		ExMAPPING map=proc.findMapping(con, cat, subcat);
		
		// If page not found, do the last chance look up
		if(map==null && mini){ 
			map=proc.findMapping(con, cat, "");			
		}
		
		// If page found, then render it. Render a blank SNIPPET if mapping is found but the page is empty.
		if(map!=null){
			LoggingFW.log(10000, this, ThemeUtil.decode("")+map.getID().toString());
			String val=proc.renderMapping(con, map, true, request, null);
			if(val==null){
				return "";
			}else{
				return val;
			}
		}
		return "";
	}

	
	/*
	 * Stores the question values in the request and shows the question page.
	 */
	protected void askQuestion(String var, String val1, String val2) {
		
		// set the asked question variable
		request.setAttribute(ThemeUtil.decode(""), var);
		request.setAttribute(ThemeUtil.decode(""), val1);
		request.setAttribute(ThemeUtil.decode(""), val2);
		
		
		this.dispatchToJsp(ThemeUtil.decode(""));
	}	
	
	/*
	 * Sets the database connection.
	 */
	public void setDbConnection(Connection con) {
		dbConnection = con;
	}
	

	/*
	 * Adds additional mime types from a properties file in the config folder.
	 */
	protected void addMimeTypes(MimeTypeMap mimes) {
		File f=new File(StaticConfig.getInstance().getConfigFolder()+ThemeUtil.decode(""));
		if(!f.exists()){
			return;
		}
		try{
			FileReader reader=new FileReader(f);
			Properties types=new Properties();
			types.load(reader);
						
			reader.close();
			Enumeration en=types.keys();
			while(en.hasMoreElements()){
				String key=en.nextElement().toString();
				mimes.addMimeType(key, types.getProperty(key));
			}	
		}catch(Exception e){
			LoggingFW.log(30000, this, ThemeUtil.decode("")+e.getMessage());
		}
	}
	

	/*
	 * Adds breadcrums to the current location. Use this method instead of adding
	 * them manually. This method will ensure that home is always the first brecrum.
	 * Adding breadcrum to an existing URL essentially overrides the existing breadcrum
	 * values. To append to breadcrum first get a list of existing, then add more items
	 * and then pass it to display template to show it.
	 */
	protected void addBreadcrum(BreadcrumbHolder one, BreadcrumbHolder two, String three) {
		List<BreadcrumbHolder> list=addBreadcrumHome();
		list.add(one);
		list.add(two);
		list.add(new BreadcrumbHolder("", three, ""));
	}
	

	/*
	 * Adds breadcrums to the current location. Use this method instead of adding
	 * them manually. This method will ensure that home is always the first brecrum.
	 * Adding breadcrum to an existing URL essentially overrides the existing breadcrum
	 * values. To append to breadcrum first get a list of existing, then add more items
	 * and then pass it to display template to show it.
	 */
	protected void addBreadcrum(BreadcrumbHolder one, String two) {
		List<BreadcrumbHolder> list=addBreadcrumHome();
		list.add(one);
		list.add(new BreadcrumbHolder("", two, ""));
	}

	

	/*
	 * Adds breadcrums to the current location. Use this method instead of adding
	 * them manually. This method will ensure that home is always the first brecrum.
	 * Adding breadcrum to an existing URL essentially overrides the existing breadcrum
	 * values. To append to breadcrum first get a list of existing, then add more items
	 * and then pass it to display template to show it.
	 */
	protected void addBreadcrum(List<BreadcrumbHolder> list) {
		List<BreadcrumbHolder> newList=addBreadcrumHome();
		newList.addAll(list);
	}
	
	/*
	 * Adds breadcrums to the current location. Use this method instead of adding
	 * them manually. This method will ensure that home is always the first brecrum.
	 * Adding breadcrum to an existing URL essentially overrides the existing breadcrum
	 * values. To append to breadcrum first get a list of existing, then add more items
	 * and then pass it to display template to show it.
	 */
	protected List<BreadcrumbHolder> addBreadcrum(String pageTitle) {
		List<BreadcrumbHolder> list=addBreadcrumHome();
		list.add(new BreadcrumbHolder("", pageTitle, ""));
		return list;
	}
	
	/*
	 * Adds Home
	 */
	protected List<BreadcrumbHolder> addBreadcrumHome() {
		// Create Home 
		List<BreadcrumbHolder> list=new ArrayList<BreadcrumbHolder>();
		list.add(new BreadcrumbHolder(getUrlForHomePage(), "", ThemeUtil.decode("")));
		request.setAttribute(ThemeUtil.decode(""), list);
		return list;
	}

	/*
	 * Get the URL for home page.
	 */
	protected String getUrlForHomePage() {
		return "app";
	}

	/*
	 * Returs the iso encoded parameter value as UTF-8.
	 */
	protected String getRequestParameterAsUTF8(String key) {
		String ret=request.getParameter(key);
		if(ret==null){
			return null;
		}
		return convertISO_8859_To_Utf8(ret);
	}
	
	
	/*
	 * Converts ISO-8859_x bytes to UTF-8. Returns the same value if
	 * could not convert it. 
	 */
	protected String convertISO_8859_To_Utf8(String str) {
		try{
			return new String(str.getBytes(Constants.DEFAULT_BODY_CHARSET), "");
		}catch(UnsupportedEncodingException e){
			return str;
		}
	}

	/*
	 * Checks if tomcat is configured with a request character encoding. If not, then
	 * sets the same.
	 */
	protected void setRequestCharsetToUtf8() {
		if(TomcatSettings.getInstance().getContext()!=null &&
				TomcatSettings.getInstance().getContext().getRequestCharacterEncoding()==null
		){
			LoggingFW.log(20000, this, ThemeUtil.decode(""));
			TomcatSettings.getInstance().getContext().setRequestCharacterEncoding("");
		}
	}
	
	/*
	 * Fills the options of a select box with the pages matching the constraint, skipping the page
	 * with excludeId. The format (1 to 4) selects which page value goes with the subject; subject
	 * selects the trimmed subject instead of the full one.
	 */
	protected void fillPageOptions(String constraint, StringBuffer ret, int excludeId, int format, boolean subject){
		QueryResultList result= new QueryResultList(dbConnection);
		try{
			int num=result.countFor(PageIncludeProcessor.normalizeValue(constraint)+ThemeUtil.decode(""));
			if(num<=0){
				return;
			}
			ExMAPPING record;
			String value;
			do{
				record=result.getCurrent();
				if(record.getID().intValue()==excludeId){
					continue;
				}

				if(subject){
					value=record.getTrimmedSubject();
				}else{
					value=record.getSUBJECT();
				}
				if(format==1){
					value=ThemeUtil.decode("")
						+record.getID()+ThemeUtil.decode("")
						+value+ThemeUtil.decode("");
					ret.append(value);
				}else if(format==2){
					value=ThemeUtil.decode("")
						+record.getSHORTNAME()+ThemeUtil.decode("")
						+value+ThemeUtil.decode("");
					ret.append(value);
				}else if(format==3){
					value=ThemeUtil.decode("")
						+record.getSHORTNAME()+ThemeUtil.decode("")
						+value+ThemeUtil.decode("");
					ret.append(value);
				}else if(format==4){
					value=ThemeUtil.decode("")
						+record.getPARENTID().intValue()+ThemeUtil.decode("")
						+value+ThemeUtil.decode("");
					ret.append(value);
				}
			}while(result.moveToNext());
		}catch(SQLException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	protected Cart getShoppingCart() {
		Cart lst=(Cart)request.getSession().getAttribute(ThemeUtil.decode(""));
		if(lst==null){
			lst=new Cart();
			request.getSession().setAttribute(ThemeUtil.decode(""), lst);
		}
		return lst;
	}
	protected void removeShoppingCart() {
		getShoppingCart().clear();
		request.getSession().removeAttribute(ThemeUtil.decode(""));
	}

	/*
	 * Stores a random value under the given name in the session and in the request.
	 */
	protected void createVarNameInSession(String varName) {
		String value=FileUtil.randomString(15);
		request.getSession().setAttribute(varName, value);
		request.setAttribute(varName, value);
	}	

	
	/*
	 * Gets variable value from session.
	 */	
	protected String getVarNameFromSession(String keyName) {
		String val=(String)request.getSession().getAttribute(keyName);
		if(val==null){
			return ThemeUtil.decode("");
		}else{
			return val;
		}
	}	
	
	protected String getPageUrlHost() {
		return WebSiteManager.getBaseUrl(request);
	}

	public Connection getDbConnection() {
		return dbConnection;
	}
	public int getAuthorizationLevel() {
		return authorizationLevel;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}



}
