package com.velronia.sradef.servlet.helper;

import com.velronia.commons.chart.PixelImageWriter;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.context.TomcatRegistry;
import com.velronia.sradef.cart.Invoice;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringQueryList;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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

public abstract class BaseRequestHandler extends WorkerHandler {

    public static final String LOGGED_IN_USER_NAME = "";
    public static final String LOGGED_IN_USER_AUTH_LEVEL = "";
    protected static final String MISSING_PARAM = "";
    protected static final String SESSION_EXPIRED = "";
    protected static final String ERROR_ATTR = "";
    protected static final String TOTAL_BYTES_SENT_AFTER_SERVING = "";
    private static final String placeholderValue = "";
    protected static final String SMTP_NO_SECURITY = "";
    protected static final String SMTP_TLS = "TLS";
    protected static final String SMTP_SSL = "SSL";
    
    public BaseRequestHandler() {

	setRequestCharsetToUtf8();
    }
    
    /**
     * The actual request processing logic goes here
     * @return
     */
    public abstract boolean handle();
    
    /**
     * Returns the database connection used by this handler
     * @return - the database connection
     */
    public Connection getDbConnection() {

	return dbConnection;
    }

    /**
     * Display a friendly message in black. Optionally may also display an internal error message
     * @param friendlyMsg - Message to be displayed in large black font
     * @param internalMsg - A concise technical description of the problem can go here.
     */
    protected void displayError(String friendlyMsg, String internalMsg) {

	displayError(friendlyMsg, internalMsg, null);
    }

    /**
     * Use this method as a last resort if the specification does not provide a web page to 
     * show an error.
     */
    protected void displayInternalServerError() {
	
	displayInternalServerError(null);
    }

    /**
     * Shows the internal server error page. If the request already carries an error message, that message is shown.
     * @param detail - optional detail, may be null
     */
    protected void displayInternalServerError(String detail) {

	if( request.getAttribute("") == null ){
	    displayError(StringDecoder.decode(""), StringDecoder.decode(""), detail);
	    return;
	}
	displayError(StringDecoder.decode(""), (String)request.getAttribute(""), detail);
    }
    
    /**
     * Display a friendly message in black. Optionally may also display an internal error message
     * and a detail text.
     * @param friendlyMsg - Message to be displayed in large black font
     * @param internalMsg - A concise technical description of the problem can go here.
     * @param detail - Optional detail, set as a request attribute when not null
     */
    protected void displayError(String friendlyMsg, String internalMsg, String detail) {

	if( detail != null ){
	    request.setAttribute(StringDecoder.decode(""), detail);
	}

	worker.displayError(StringDecoder.decode("") + friendlyMsg + StringDecoder.decode("") + internalMsg, request, response);
    }

    /**
     * Dispatch to the named JSP page
     * @param path - Path to a JSP page. A prefix is added if the path does not already start with it
     */
    protected void dispatchToJsp(String path) {

	if( path == null ){
	    return;
	}

	if( request.getSession().getAttribute("") != null ) {
	    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	if( path.startsWith( "" ) ) {
	    worker.dispatchToJSP(path, request, response);
	    return;
	}
	worker.dispatchToJSP("" + path, request, response);
    }

    /**
     * Returns the scheme followed by the Host header of the current request
     * @return
     */
    protected String getCodeBase() {
	
	return request.getScheme() + StringDecoder.decode("") + getHostHeader();
    }

    /**
     * Returns the scheme and server name of the current request. The port is appended unless it is
     * 443 on a secure request or 80.
     * @return
     */
    protected String getConnectingUrl() {

	String url = request.getScheme() + StringDecoder.decode("") + request.getServerName();

	if( request.isSecure() && request.getServerPort() == 443 ){
	    return url;
	}
	if( request.getServerPort() == 80 ){
	    return url;
	}
	return url + StringDecoder.decode("") + request.getServerPort();
    }

    /**
     * Same as {@link #getConnectingUrl()} with the request URI appended, if there is one
     * @return
     */
    protected String getConnectingUrlWithPath() {

	String requestURI = request.getRequestURI();

	if( requestURI == null ){
	    return getConnectingUrl();
	}
	return getConnectingUrl() + requestURI;
    }

    /**
     * Stores the canonical URL of the page in the request. A warning is logged if the URL does not look as expected.
     * @param url - ignored if null
     */
    public void setCanonicalUrl(String url) {

	if( url == null ){
	    return;
	}
	if( !url.startsWith(StringDecoder.decode("")) && !url.contains(StringDecoder.decode("")) ){
	    LoggingFW.log(40000, this, StringDecoder.decode("") + url);
	}
	request.setAttribute(StringDecoder.decode(""), url);
    }
    
    /**
     * @return
     */
    protected String getUrlForHomePage() {
	
	return StringDecoder.decode("");
    }

    /**
     * Returns the trimmed <b>Host</b> header of the current request.
     * Returns empty string if none is found
     */
    protected String getHostHeader(){

	String ret = request.getHeader( StringDecoder.decode("") );
	
	if( ret == null ){
	    return "";
	}
	return ret.trim(); 
    }

    /**
     * Gets the <b>User-Agent</b> header from the Servlet request. If none is found, "" is returned
     * @return NOT NULL. May turn out to be "" if no sensible value could be found
     */
    protected String getUserAgent(){

	String ret = request.getHeader( StringDecoder.decode("") );
	
	if( ret == null ){
	    return "";
	}
	return ret.trim(); 
    }

    /**
     * Writes a one pixel image as the response.
     */
    protected void drawOnePixelImage() {

	handleOnePixelDrawnEvent();
	
	try {
	    response.setContentType( StringDecoder.decode("") );

	    PixelImageWriter.writePixel(response.getOutputStream());
	    
	} catch (IOException e) {
	}
    }
    
    /**
     * Implement this method to do some work after 1-pixel logo has been drawn.
     */
    protected void handleOnePixelDrawnEvent(){
	
	
    }

    /**
     * Decodes numeric character references such as <I>&#171;</I> in a submitted String.
     * @param input - the submitted value
     * @return the decoded value
     */
    protected String decodePostedString(String input) {

	final int stateText = 0;
	final int stateReference = 1;

	StringBuffer sb = new StringBuffer(input.length());
	char[] chars = input.toCharArray();
	int state = stateText;
	StringBuffer digits = new StringBuffer();

	for( int i = 0; i < chars.length; i++ ){

	    switch( chars[i] ){
	    case '&':
		if( i < chars.length - 1 && chars[i + 1] == '#' ){
		    i++;
		    state = stateReference;
		} else {
		    sb.append(chars[i]);
		}
		break;
	    case ';':
		if( state == stateReference ){
		    sb.append((char)Integer.parseInt(digits.toString()));
		    digits.setLength(0);
		    state = stateText;
		} else {
		    sb.append(chars[i]);
		}
		break;
	    default:
		if( state == stateText ){
		    sb.append(chars[i]);
		} else if( state == stateReference ){
		    if( Character.isDigit(chars[i]) ){
			digits.append(chars[i]);
		    } else {
			LoggingFW.log(30000, this, StringDecoder.decode("") + input);
			state = stateText;
			sb.append(digits.toString());
			sb.append(chars[i]);
			digits.setLength(0);
		    }
		}
		break;
	    }
	}

	if( digits.length() > 0 ){
	    sb.append((char)Integer.parseInt(digits.toString()));
	}
	return sb.toString();
    }

    /**
     * Checks every request parameter with {@link #isParameterValueKosher(String, String, boolean)}.
     * The check is skipped entirely when the related configuration flag is set.
     * 
     * @param allowHtmlTags - passed on to {@link #isParameterValueKosher(String, String, boolean)}
     * @return - true only if request parameters pass security related checks. false otherwise
     */
    public boolean validateRequestParameters( boolean allowHtmlTags ){
	
	if( AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) ){
	    
	    return true;
	}
	
	Enumeration<String> paraNames = request.getParameterNames();

	while(paraNames.hasMoreElements()) {

	    String name = paraNames.nextElement();
	    String val = request.getParameter(name);
	    
	    if( val == null ){
		continue;
	    }
	    if( val.isEmpty() ){
		continue;
	    }
	    
	    if( !isParameterValueKosher(name, val, allowHtmlTags) ){
		
		LoggingFW.log(30000, this, StringDecoder.decode("")+ClientIpResolver.getClientIp(request)+StringDecoder.decode("")+name+StringDecoder.decode("")+val);
		return false;
	    }    
	}
	
	return true;
    }
    
    /**
     * @param paramName
     * @param paramValue
     * @param allowHtmlTags
     * @return - true ONLY if the parameter is clean and has no suspicious content
     */
    public static boolean isParameterValueKosher(String paramName, String paramValue, boolean allowHtmlTags) {
	
	String convertedToLowerCase = paramValue.toLowerCase();

	if(	convertedToLowerCase.indexOf(StringDecoder.decode(""))!=-1 || convertedToLowerCase.indexOf(StringDecoder.decode(""))!=-1  ) {
	    
	    return false;
	}
	if(	convertedToLowerCase.indexOf(StringDecoder.decode(""))!=-1 || convertedToLowerCase.indexOf(StringDecoder.decode(""))!=-1  ) {
	    
	    return false;
	}
	if(	convertedToLowerCase.indexOf(StringDecoder.decode(""))!=-1 || convertedToLowerCase.indexOf(StringDecoder.decode(""))!=-1  ) {
	    
	    return false;
	}
	if(	convertedToLowerCase.indexOf(StringDecoder.decode(""))!=-1 ) {
	    
	    return false;
	}

	// Tag pair check; the time condition keeps it switched off
	if( System.currentTimeMillis() == 1L && allowHtmlTags
		&& !AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) ){

	    int tagStart = paramValue.indexOf('<');
	    int tagEnd = paramValue.indexOf('>');
	    int marker = paramValue.indexOf(StringDecoder.decode(""));

	    if( tagStart >= 0 && tagEnd > tagStart && marker > tagEnd ){
		return false;
	    }
	}
	return true;
    }
    
    /**
     * Returns the value of a request parameter converted from ISO-8859-1 to UTF-8.
     * @param name - Name of request parameter whose value needs to be fetched
     * @return - converted value. If null is returned by request.getParameter(name) then this method also returns null
     */
    protected String getRequestParameterAsUTF8(String name){

	String value = request.getParameter(name);
	
	if( value == null ){
	    return null;
	}

	return convertISO_8859_To_Utf8(value);
    }

    /**
     * Converts Latin-1 (ISO-8859-1) to UTF-8. The new String is returned. If the encoding is not supported the input is returned
     * @param input - The input string that needs to be converted.
     * @return the converted string
     */
    protected String convertISO_8859_To_Utf8(String input){

	try {

	    return new String(input.getBytes(Constants.DEFAULT_BODY_CHARSET), "");

	} catch (UnsupportedEncodingException e) {
	    return input;
	}
    }

    /**
     * Serves the file back to the UserAgent.
     *
     * @param file
     * @param flagAttachOnDownload - If this is true then a content disposition header is set.
     * @return - true if the file was copied to the response without an exception
     */
    protected boolean serveFile( File file, boolean flagAttachOnDownload ){

	return serveFile( file, flagAttachOnDownload, null );
    }

    /**
     * Serves the file back to the UserAgent.
     * @param file
     * @param attachOnDownload - If this is true then a content disposition header is set.
     * @param downloadAsFileName - name of the file sent to the browser. The file's own name is used when empty
     * @return - true if the file was copied to the response without an exception
     */
    protected boolean serveFile( File file, boolean attachOnDownload, String downloadAsFileName ){

	return serveFile(file, attachOnDownload, downloadAsFileName, 0L);
    }

    /**
     * Serves the file back to the UserAgent, optionally skipping a number of bytes at its start.
     * @param file
     * @param attachOnDownload - If this is true then a content disposition header is set.
     * @param downloadAsFileName - name of the file sent to the browser. The file's own name is used when empty
     * @param bytesToSkip - number of bytes to skip in the file before serving
     * @return - true if the file was copied to the response without an exception
     */
    protected boolean serveFile( File file, boolean attachOnDownload, String downloadAsFileName, long bytesToSkip ){

	boolean fileServedSuccessfully = false;

	if( file.exists() == false ){
	    
	    displayError(StringDecoder.decode(""), StringDecoder.decode(""));
	    
	    return fileServedSuccessfully;
	}
	
	if( downloadAsFileName == null || downloadAsFileName.trim().length() == 0 ){

	    downloadAsFileName = file.getName();
	}

	// 0 = nothing written to the client yet, 1 = stream copy started
	int codePoint = 0;

	try {
	    MimeTypeMap mtm = new MimeTypeMap();
	    addMimeTypes(mtm);

	    String mimeType = mtm.getContentTypeFor(downloadAsFileName);
	    String encodedDownloadAsFileName = MimeUtility.encodeText(downloadAsFileName, "", null);

	    String contentType = null;

	    if( mimeType == null ){

		contentType = StringDecoder.decode("")+encodedDownloadAsFileName;

	    } else {

		contentType = mimeType+StringDecoder.decode("")+encodedDownloadAsFileName;
	    }
	    if( attachOnDownload ){

		String dispositionHeader = createContentDispositionHeader("", downloadAsFileName );

		response.setHeader("", dispositionHeader);
	    }
	    response.setContentType(contentType);

	    if( file.length() < Integer.MAX_VALUE ){

		response.setContentLength((int)(file.length() - bytesToSkip));
	    } else {

		LoggingFW.log(10000, this, StringDecoder.decode("")+file.length());
	    }

	    String accessControlFlag = (String)request.getSession().getAttribute("");
	    if( accessControlFlag != null ){

		response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		LoggingFW.log(10000, this, StringDecoder.decode("")+file.getPath());
	    }

	    codePoint = 1;

	    OutputStream out = response.getOutputStream();

	    long totalBytesCopied = -1L;
	    long bytesToWrite = file.length();
	    String exceptionMsg = "";

	    try {
		if( bytesToSkip > 0L && bytesToSkip < file.length() ){
		    
		    bytesToWrite = file.length() - bytesToSkip;
		    totalBytesCopied = CommonUtil.copyFromOffset(file, out, bytesToSkip, null);
		} else {
		    
		    totalBytesCopied = CommonUtil.copyFileTo(file, out);
		}

		fileServedSuccessfully = true;

	    } catch (Exception e) {

		if( e instanceof SocketException ){
		    LoggingFW.log(10000, this, StringDecoder.decode("")+e.getMessage()+StringDecoder.decode("")+file.getPath());
		    totalBytesCopied = -2L;
		    exceptionMsg = StringDecoder.decode("")+e.getMessage();
		} else {

		    LoggingFW.log(10000, this, StringDecoder.decode("")+file.getPath()+StringDecoder.decode(""), e);
		    totalBytesCopied = -3L;
		    exceptionMsg = e.getClass().getName()+StringDecoder.decode("")+e.getMessage();
		}
	    }

	    out.flush();
	    out.close();

	    if( bytesToWrite != totalBytesCopied ){
		LoggingFW.log(30000, this, StringDecoder.decode("")+file.getPath()+StringDecoder.decode("")+totalBytesCopied+StringDecoder.decode("")+bytesToWrite+StringDecoder.decode("")+ClientIpResolver.getClientIp(request)+StringDecoder.decode("")+exceptionMsg );
	    }

	    request.setAttribute(TOTAL_BYTES_SENT_AFTER_SERVING, ""+totalBytesCopied);

	} catch (IOException e) {

	    if( e instanceof SocketException ){
		// Nothing to worry here. The end user or something did not read the stream
		return fileServedSuccessfully;
	    }
	    LoggingFW.log(10000, this, e.getMessage(), e);

	    if( codePoint == 0 ){
		
		displayInternalServerError();
	    }
	}

	return fileServedSuccessfully;
    }

    /**
     * Looks up the page mapping and renders its contents.
     * @param connection
     * @param name
     * @param qualifier
     * @param useDefaultIfMissing - if true and no mapping is found, the lookup is repeated with an empty qualifier
     * @return NOT NULL. "" if no mapping or no contents were found
     */
    protected String getPageContents(Connection connection, String name, String qualifier, boolean useDefaultIfMissing){

	PageRenderer renderer = new PageRenderer();
	ExMAPPING mapping = renderer.findMapping(connection, name, qualifier);

	if( mapping == null && useDefaultIfMissing ){
	    mapping = renderer.findMapping(connection, name, "");
	}

	if( mapping != null ){

	    LoggingFW.log(10000, this, StringDecoder.decode("")+mapping.getID().toString());

	    String contents = renderer.renderMapping(connection, mapping, true, request, null);

	    if( contents == null ){
		return "";
	    }
	    return contents;
	}
	return "";
    }

    protected void askQuestion(String question, String answer, String context){

	request.setAttribute(StringDecoder.decode(""), question);
	request.setAttribute(StringDecoder.decode(""), answer);
	request.setAttribute(StringDecoder.decode(""), context);
	dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Creates a random 15 character value, puts it in the session and the request under the given name.
     * @param preAssignedVarName
     */
    protected void createVarNameInSession(String preAssignedVarName){

	String sessionId = CommonUtil.randomAlphanumeric(15);
	request.getSession().setAttribute(preAssignedVarName, sessionId);
	request.setAttribute(preAssignedVarName, sessionId);
    }

    /**
     * This method gets the value of the variable under name "varNameContainerName" in the session and returns it. If it is null, a default value is returned
     * @param varNameContainerName
     * @return
     */
    protected String getVarNameFromSession(String varNameContainerName){

	String varName = (String)request.getSession().getAttribute( varNameContainerName );

	if( varName == null ){
	    return StringDecoder.decode("");
	}
	return varName;
    }

    /**
     * Returns the names of all request parameters starting with the given prefix
     * @param prefix
     * @return
     */
    protected List<String> getParameterNamesStartingWith(String prefix){

	List<String> names = new ArrayList<String>();
	Enumeration<?> e = request.getParameterNames();

	while(e.hasMoreElements()) {

	    String name = (String)e.nextElement();
	    if( name.startsWith(prefix) ){
		names.add(name);
	    }
	}
	return names;
    }

    /**
     * Displays the XML in the feed directly.
     * @param data
     */
    protected void displayXML( String data ){

	worker.displayXMLMessage(data, request, response);
    }
    /**
     * Displays the XML in the feed directly.
     * @param data
     * @param customHeader
     */
    protected void displayXML( String data, String customHeader ){

	worker.displayXmlWithHeader(data, request, response, customHeader);
    }

    /**
     * Displays the JSON response
     * @param data
     */
    protected void displayJson( String data ){

	worker.displayRaw(data, request, response);
    }
    /**
     * Displays a raw HTML page to the browser.
     * @param htmlData
     */
    protected void displayRawHtml(String htmlData){
	
	worker.displayRaw(htmlData, request, response);
    }

    /**
     * Uses {@link AdminWorker#displayPlainText(String, HttpServletRequest, HttpServletResponse)} to display text
     * @param data
     */
    protected void displayText( String data ){

	worker.displayPlainText(data, request, response);
    }

    /**
     * Dispatches to the page mapped to the argument passed to this method. 
     * @param key
     */
    protected void displayDynamicPage(String key){

	request.setAttribute(StringDecoder.decode(""), key);

	worker.dispatchToJSP(StringDecoder.decode(""), request, response);
    }

    /**
     * Redirects the browser to the given URL.
     * @param url - the URL to visit
     */
    protected void sendRedirect( String url ){
	
	try {
	    this.response.sendRedirect(url); 

	} catch (IOException e) {
	    LoggingFW.log(30000, this, e.getMessage());
	}
	
    }
    /**
     * This method creates the list with the first element as a link to home page and sets it in the request.
     * @return - created with the first element set to the URL to the home page.
     */
    protected List<BreadcrumbHolder> addBreadcrumHome(){

	List<BreadcrumbHolder> al = new ArrayList<BreadcrumbHolder>();
	al.add(new BreadcrumbHolder(getUrlForHomePage(), StringDecoder.decode(""), StringDecoder.decode("")));
	request.setAttribute(StringDecoder.decode(""), al);

	return al;
    }

    /**
     * Adds a single breadcrum with the given name after the home page
     * @param name
     * @return
     */
    protected List<BreadcrumbHolder> addBreadcrum( String name ){

	List<BreadcrumbHolder> al = addBreadcrumHome();
	al.add(new BreadcrumbHolder("", name, ""));
	return al;
    }

    /**
     * Adds a list of breadcrums after the home page
     * @param al
     */
    protected void addBreadcrum( List<BreadcrumbHolder> al ){

	addBreadcrumHome().addAll(al);
    }

    /**
     * Adds a previous page and a current item after the home page
     * @param bcho - the previous page
     * @param currentItemName - name of the current item
     */
    protected void addBreadcrum(BreadcrumbHolder bcho, String currentItemName){

	List<BreadcrumbHolder> al = addBreadcrumHome();
	al.add(bcho);
	al.add(new BreadcrumbHolder("", currentItemName, ""));
    }

    /**
     * Gets the Shopping cart stored in the session. Creates a new one if none exists.
     * @return
     */
    protected Invoice getShoppingCart(){

	Invoice sc = (Invoice)request.getSession().getAttribute(StringDecoder.decode(""));

	if( sc != null ){
	    return sc;
	}
	sc = new Invoice();
	request.getSession().setAttribute(StringDecoder.decode(""), sc);

	return sc;
    }

    /**
     * Removes shopping cart from session
     * 
     */
    protected void removeShoppingCart(){

	Invoice sc = getShoppingCart();
	sc.clearLineItems();

	request.getSession().removeAttribute(StringDecoder.decode(""));
    }

    /**
     * Simple sends error 404
     */
    protected void send404(){
	
	try {
	    response.sendError(HttpURLConnection.HTTP_NOT_FOUND);

	} catch (IOException e) {
	    LoggingFW.log(30000, this, e.getMessage());
	}
    }
    /**
     * Sends error 403
     */
    protected void send403(){
	
	try {
	    response.sendError(HttpURLConnection.HTTP_FORBIDDEN);

	} catch (IOException e) {
	    LoggingFW.log(30000, this, e.getMessage());
	}
    }
    /**
     * Sends error 500
     */
    protected void send500(){
	
	try {
	    response.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);

	} catch (IOException e) {
	    LoggingFW.log(30000, this, e.getMessage());
	}

    }
    /**
     * Sends error 503
     */
    protected void send503(){
	
	try {
	    response.sendError(HttpURLConnection.HTTP_UNAVAILABLE);

	} catch (IOException e) {
	    LoggingFW.log(30000, this, e.getMessage());
	}
    }
    /**
     * Sends error 401
     */
    protected void send401(){
	
	try {
	    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED);

	} catch (IOException e) {
	    LoggingFW.log(30000, this, e.getMessage());
	}
    }
    /**
     * Sends error 400
     */
    protected void send400(){
	
	try {
	    response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);

	} catch (IOException e) {
	    LoggingFW.log(30000, this, e.getMessage());
	}
    }
    /**
     * Print the request's parameters
     */
    protected void printParameters(){
		
	Enumeration<?> e = null;
	
	e = request.getParameterNames();
	
	while(e.hasMoreElements()) {
	    
	    String name = (String)e.nextElement();
	    System.out.println(name+StringDecoder.decode("")+request.getParameter(name));
	}
    }

    /**
     * Prints the URL of the submitted request including its query string
     */
    protected void printSubmittedUrlRequest(){

	String host = getPageUrlHost();
	System.out.print(host.substring(0, host.length() - 1));
	System.out.print(request.getRequestURI()+StringDecoder.decode(""));
	System.out.println(request.getQueryString());
    }

    /**
     * Returns all request parameters. This string can be sent to the log.
     * @return
     */
    protected String getAllRequestParametersWithValue(){
		
	Enumeration<?> e = null;
	
	e = request.getParameterNames();
	
	StringBuffer sb = new StringBuffer();
	while(e.hasMoreElements()) {
	    
	    String name = (String)e.nextElement();
	    sb.append(name).append(StringDecoder.decode("")).append(request.getParameter(name)).append("\r\n");
	}
    
	return sb.toString();
    }
    
    /**
     * Returns all attributes of the current request.
     * @return
     */
    protected String getAllRequestAttributes(){
	
	Enumeration<?> e = null;
	
	e = request.getAttributeNames();
	
	StringBuffer sb = new StringBuffer();
	
	while(e.hasMoreElements()) {
	    
	    String name = (String)e.nextElement();
	    String val = request.getAttribute(name) == null ? StringDecoder.decode("") : request.getAttribute(name).toString();
	    sb.append(name).append(StringDecoder.decode("")).append(val).append(CommonUtil.NEW_LINE);
	}
    
	return sb.toString();    
    }
    
    /**
     * Returns all attributes of the current session
     * @return
     */
    protected String getAllSessionAttributes(){
	
	Enumeration<?> e = null;
	
	e = request.getSession().getAttributeNames();
	
	StringBuffer sb = new StringBuffer();
	
	while(e.hasMoreElements()) {
	    
	    String name = (String)e.nextElement();
	    String val = request.getSession().getAttribute(name) == null ? StringDecoder.decode("") : request.getSession().getAttribute(name).toString();
	    sb.append(name).append(StringDecoder.decode("")).append(val).append(CommonUtil.NEW_LINE);
	}
    
	return sb.toString();    
    }
    
    /**
     * Returns all headers of the current request
     * @return
     */
    protected String getAllRequestHeaders(){
	
	Enumeration<?> e = null;
	
	e = request.getHeaderNames();
	
	StringBuffer sb = new StringBuffer();
	
	while(e.hasMoreElements()) {
	    
	    String name = (String)e.nextElement();
	    String val = request.getHeader(name);
	    sb.append(name).append(StringDecoder.decode("")).append(val).append("\r\n");
	}
    
	return sb.toString();    
    }

    /**
     * Returns the base URL of the current request
     * @return
     */
    protected String getPageUrlHost(){

	return SiteTemplates.getBaseUrl(request);
    }
    
    /**
     * Appends HTML <i>option</i>s to an HTML <i>select</i>. The option of the selected page is skipped.
     * @param pageType - Get the pages of this type
     * @param sb - receives the options
     * @param selPageId - id of the page that is left out
     * @param style - A style code used to determine how an option is rendered: 1, 2, 3 or 4
     * @param useTrimmedSubject - if true the trimmed subject is used as the label
     */
    protected  void fillPageOptions(String pageType, StringBuffer sb, int selPageId, int style, boolean useTrimmedSubject){

	String sTypeId = null;
	StringQueryList sql = new StringQueryList(dbConnection);

	try {
	    sTypeId = PageRenderer.normalizeOrEmpty( pageType );
	    int recordsReturned = sql.select( sTypeId + StringDecoder.decode("") );
	    if( recordsReturned <= 0 ){

		return ;
	    }

	    do {

		if( sql.current().getID().intValue() == selPageId ){

		    // the selected page is not listed

		} else {

		    String sSubject = (useTrimmedSubject ? sql.current().getTrimmedSubject() : sql.current().getSUBJECT());

		    if( style == 1 ) {

			sb.append(StringDecoder.decode("") + sql.current().getID() + StringDecoder.decode("") + sSubject + StringDecoder.decode(""));

		    } else if( style == 2 ) {

			sb.append(StringDecoder.decode("") + sql.current().getSHORTNAME() + StringDecoder.decode("") + sSubject + StringDecoder.decode(""));

		    } else if( style == 3 ) {

			sb.append(StringDecoder.decode("") + sql.current().getSHORTNAME() + StringDecoder.decode("") + sSubject + StringDecoder.decode(""));

		    } else if( style == 4 ) {

			// Add parent id as well.
			sb.append(StringDecoder.decode("") + sql.current().getPARENTID().intValue() + StringDecoder.decode("") + sSubject + StringDecoder.decode(""));
		    }
		}

	    } while ( sql.next() );


	} catch (SQLException e) {
	    LoggingFW.log(40000, this, e.getMessage(), e);
	}
    }

    /**
     * Creates the value of a content disposition header for the given file name. If the file name contains
     * characters that do not survive normalization, the URL encoded name is appended as well.
     * @param contentDispositionKey
     * @param specifiedFileName
     * @return 
     */
    protected String createContentDispositionHeader(String contentDispositionKey, String specifiedFileName) {
	
	String fileName = specifiedFileName;

	String orgName = fileName;

	fileName = Normalizer.normalize(fileName, Normalizer.Form.NFD);

	fileName = fileName.replaceAll(StringDecoder.decode(""), "");

	String v = String.format(StringDecoder.decode(""), contentDispositionKey, fileName);

	if ( !fileName.equals(orgName) ) {
	    try {
		final String uorgName = URLEncoder.encode(orgName, "").replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));

		v += String.format(StringDecoder.decode(""), uorgName);
	    } catch (UnsupportedEncodingException e) {

		throw new RuntimeException(e);
	    }
	}
	return v;
    }
    
    /**
     * Adds MIME types from the properties file in the config folder, if present
     * @param mtm
     */
    protected void addMimeTypes(MimeTypeMap mtm) {

	final File z = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
	if ( !z.exists() ) {
	    
	    return;
	}

	try {
	    FileReader in = new FileReader(z);

	    Properties p = new Properties();

	    p.load(in);

	    in.close();

	    Enumeration<?> en = p.keys();

	    while (en.hasMoreElements()) {
		final String ext = en.nextElement().toString();

		mtm.addMimeType(ext, p.getProperty(ext));
	    }
	} catch (Exception e) {
	    
	    LoggingFW.log(30000, this, StringDecoder.decode("")+e.getMessage());
	}
    }

    /**
     * Copies the request parameters of the given request into its attributes. Null values become "".
     * @param from - Copies HTTP parameters from this request and sets them as its attributes
     * @param too - not used
     */
    protected void forwardParams( HttpServletRequest from, HttpServletResponse too){

	Enumeration<?> e = null;
	e = from.getParameterNames();

	while(e.hasMoreElements()) {

	    String key = (String)e.nextElement();

	    String val = from.getParameter(key);

	    if (val == null) {
		val = "";
	    }
	    
	    from.setAttribute(key, val);
	}
    }

    /**
     * Takes over authorization level, connection, request, response and worker of another handler
     * @param other
     */
    public void inheritFrom(WorkerHandler other) {

	setAuthorizationLevel(other.authorizationLevel);
	setDbConnection(other.dbConnection);
	setRequest(other.request);
	setResponse(other.response);
	setWorker(other.worker);
    }

    /**
     * @param authorizationLevel the authorizationLevel to set
     */
    public void setAuthorizationLevel(int authorizationLevel) {
        this.authorizationLevel = authorizationLevel;
    }

    /**
     * @return the authorizationLevel
     */
    public int getAuthorizationLevel() {
        return authorizationLevel;
    }
    
    /**
     * @param request the request to set
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @param response the response to set
     */
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * @param worker the worker to set
     */
    public void setWorker(AdminWorker worker) {
        this.worker = worker;
    }

    /**
     * @param dbConnection the dbConnection to set
     */
    public void setDbConnection(Connection dbConnection) {
        this.dbConnection = dbConnection;
    }
    
    /**
     * Creates a mail client from the configured SMTP server, port, credentials and security setting.
     * @return
     */
    public static JavaMailWrapper getMailer() {
    	
	final String user = com.velronia.sradef.config.AppConfig.getInstance().getStringValue("");
	final String password = com.velronia.sradef.config.AppConfig.getInstance().getStringValue("");
	String smtp = com.velronia.sradef.config.AppConfig.getInstance().getStringValue("", "");
	final int smtpPort = com.velronia.sradef.config.AppConfig.getInstance().getIntValue("", 25);
	if( smtpPort != 25) {
	    smtp += StringDecoder.decode("") + smtpPort;
	}
	final String smtpSecurity = com.velronia.sradef.config.AppConfig.getInstance().getStringValue("", SMTP_NO_SECURITY);
	boolean security_SSL = smtpSecurity.equalsIgnoreCase(SMTP_SSL);
	boolean SecurityTLS = smtpSecurity.equalsIgnoreCase(SMTP_TLS);
	
    	JavaMailWrapper mailClient;
	boolean authenticateLoggedInUser = user.length()>0;

	mailClient = new JavaMailWrapper(smtp, user, password, authenticateLoggedInUser, SecurityTLS, security_SSL);
	    
	return mailClient;
    }
    /**
     * 
     * @return the mail client with reply-to and provider set from the configuration
     */
    public static JavaMailWrapper getMailer(String fromAddress) {
    	
	final String replyTo = com.velronia.sradef.config.AppConfig.getInstance().getStringValue("", fromAddress);
	final String provider = com.velronia.sradef.config.AppConfig.getInstance().getStringValue("", "");

	JavaMailWrapper mailClient = getMailer();

	mailClient.setReplyTo(replyTo);
	mailClient.setActualName(provider);
	    
	return mailClient;
    }
    
    /**
     * Set the request character encoding of the context, if it isn't already
     */
    protected void setRequestCharsetToUtf8(){

	if( TomcatRegistry.getInstance().getContext() != null && TomcatRegistry.getInstance().getContext().getRequestCharacterEncoding() == null ){

	    LoggingFW.log(10000, "", StringDecoder.decode(""));
	    TomcatRegistry.getInstance().getContext().setRequestCharacterEncoding("");
	}
    }
    
    /**
     * Adds two breadcrums and an ending element after the home page
     * @param first - a crum
     * @param second - a crum
     * @param currentItemName - name of the ending element
     */
    protected void addBreadcrum(BreadcrumbHolder first, BreadcrumbHolder second, String currentItemName) {

	List<BreadcrumbHolder> al = addBreadcrumHome();
	al.add(first);
	al.add(second);
	al.add(new BreadcrumbHolder("", currentItemName, ""));
    }
}
