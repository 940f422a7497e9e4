/*
 * Implements HttpServletRequest entirely in memory. Parameters, attributes, cookies, a session and
 * a block of raw header text are kept in fields that callers fill through the constructor and
 * setters, and the request getters read those fields back. Every header lookup parses the stored
 * header text again with JavaMail's InternetHeaders, so a later setHeaderText changes what all
 * three header getters return. The session starts as a fresh MockHttpSession, and its id also
 * serves as the requested session id. Many other interface methods return fixed values such as
 * null, zero, false, 80 or an empty string.
 */
package com.velronia.core.mock;

import com.velronia.core.util.misc.HostResolver;
import com.velronia.archive.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import unnamed.ConstantStrings;

public class MockHttpServletRequest implements HttpServletRequest {

	/**
	 * Set once by the constructor; getMethod only tells RequestKind.DEFAULT apart from every other
	 * value.
	 */
	private RequestKind method;

	/**
	 * Holds at most one value per parameter name, because setParameter overwrites an earlier value
	 * for the same key.
	 */
	private Hashtable<String, String> parameters;

	/**
	 * Starts as UTF-8 and afterwards holds whatever name setCharacterEncoding was given.
	 */
	private String characterEncoding;

	/**
	 * Stored as given; getRemoteAddr returns it unchanged, and getRemoteHost passes it to
	 * HostResolver.getHostName.
	 */
	private String remoteAddress;

	/**
	 * Backs getAttribute, getAttributeNames and setAttribute. As a Hashtable it throws
	 * NullPointerException for a null name or value.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	/**
	 * Returned by getSession() and read by getRequestedSessionId; setSession replaces it.
	 */
	private HttpSession session;

	/**
	* The cookies returned by the <code>getCookies</code> method.
	*/
	private Cookie[] cookies;

	/**
	* The header text is saved here. Use the InternetHeaders to parse this data.
	*/
	private String headerText;

	/**
	* The constructor just initializes all the objects
	*/
	public MockHttpServletRequest(RequestKind method, String remoteAddress) {

		// This is the encoding getCharacterEncoding reports until setCharacterEncoding is called.
		characterEncoding = "UTF-8";

		attributes = new Hashtable<String, Object>();

		this.method = method;

		this.remoteAddress = remoteAddress;

		// Instantiate objects
		parameters = new Hashtable<String, String>();

		// Default header block in "Name: value" lines, each ending in CRLF. The final empty CRLF
		// line marks the end of the headers for InternetHeaders. getHeader, getHeaders and
		// getHeaderNames all parse this text, so callers that need different headers replace the
		// whole block with setHeaderText.
		headerText = "Host: localhost\r\n" //
				+ "User-Agent: Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:73.0) Gecko/20100101 Firefox/73.0\r\n" //
				+ "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8\r\n" //
				+ "Accept-Language: en-US,en;q=0.5\r\n" //
				+ "Accept-Encoding: gzip, deflate\r\n" //
				+ "Referer: http://localhost:7860/FrontController?operation=205\r\n" //
				+ "DNT: 1\r\n" //
				+ "Connection: keep-alive\r\n" //
				+ "Cookie: JSESSIONID=EA0D517463F41094DAFFD052DE47F979\r\n" //
				+ "Upgrade-Insecure-Requests: 1\r\n" //
				+ "Cache-Control: max-age=0\r\n" //
				+ "\r\n";
		// Each request gets its own session unless setSession supplies a shared one. That
		// session's id is its creation time in milliseconds.
		session = new MockHttpSession();

	}

	/**
	 * Lets several requests share one session object. A null argument makes a later
	 * getRequestedSessionId throw NullPointerException.
	 */
	public void setSession(HttpSession session) {
		this.session = session;
	}

	@Override
	public String getParameter(String name) {
		// Returns null for a name that was never set. Hashtable.get throws NullPointerException
		// for a null name.
		return (String) parameters.get(name);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getParameterNames()
	 */
	@Override
	public Enumeration<String> getParameterNames() {
		// Enumerates the table's keys in Hashtable hash order, not in insertion order.
		return parameters.keys();
	}

	@Override
	public String[] getParameterValues(String name) {
		// Each name holds at most one value, so the result always has exactly one element. For an
		// unknown name that element is null.
		return new String[] { getParameter(name) };
	}

	@Override
	public Cookie[] getCookies() {
		// Returns the array handed to setCookies, or null if setCookies was never called.
		return cookies;
	}

	@Override
	public void setCharacterEncoding(String characterEncoding) throws UnsupportedEncodingException {
		// Stores the name without checking that it is a supported charset, so the declared
		// UnsupportedEncodingException is never thrown here.
		this.characterEncoding = characterEncoding;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getContentLengthLong()
	 */
	@Override
	public long getContentLengthLong() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getParts()
	 */
	@Override
	public Collection<Part> getParts() throws IOException, IllegalStateException, ServletException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#login(java.lang.String, java.lang.String)
	 */
	@Override
	public void login(String username, String password) throws ServletException {
		
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#logout()
	 */
	@Override
	public void logout() throws ServletException {
		
	}

	@Override
	public String getContextPath() {
		return null;
	}

	@Override
	public String getQueryString() {
		return "";
	}

	@Override
	public long getDateHeader(String name) {
		return 0;
	}

	@Override
	public String getHeader(String name) {
		try{
			// Parses headerText again on every call, so a setHeaderText call takes effect
			// immediately.
			InternetHeaders parser = new InternetHeaders(FileUtils.toInputStream(headerText));
			// If the header appears several times, InternetHeaders joins its values with the CRLF
			// delimiter given here. An absent header gives null.
			return parser.getHeader(name, "\r\n");
		}catch(MessagingException me){
			
		}
		// Reached when parsing throws MessagingException, which the empty catch discards.
		return null;
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		try{
			InternetHeaders parser = new InternetHeaders(FileUtils.toInputStream(headerText));
			// Yields complete "Name: value" lines in the order they appear in headerText, not bare
			// header names.
			return parser.getAllHeaderLines();
		}catch(MessagingException me){
		}
		return null;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		try{
			// getMatchingHeaderLines takes an array of names, so the one requested name is wrapped
			// in a single-element array.
			String []arr = new String[1];
			arr[0] = name;
			InternetHeaders parser = new InternetHeaders(FileUtils.toInputStream(headerText));
			// Yields a complete line for each occurrence of the name. InternetHeaders matches the
			// name without regard to case.
			return parser.getMatchingHeaderLines(arr);
		}catch(MessagingException me){
		}
		return null;
	}

	@Override
	public int getIntHeader(String name) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getAuthType()
	 */
	@Override
	public String getAuthType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
	 */
	@Override
	public String getPathTranslated() {
		return "";
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
	 */
	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getAsyncContext()
	 */
	@Override
	public AsyncContext getAsyncContext() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getDispatcherType()
	 */
	@Override
	public DispatcherType getDispatcherType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getInputStream()
	 */
	@Override
	public ServletInputStream getInputStream() throws IOException {
		return null;
	}

	@Override
	public String getLocalName() {
		return "localhost";
	}

	@Override
	public String getLocalAddr() {
		return "";
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getLocalPort()
	 */
	@Override
	public int getLocalPort() {
		return 80;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getParameterMap()
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		return null;
	}

	@Override
	public String getScheme() {
		return ConstantStrings.decode("");
	}

	@Override
	public String getServerName() {
		return ConstantStrings.decode("");
	}

	@Override
	public int getServerPort() {
		return 80;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#isAsyncSupported()
	 */
	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getAttribute(java.lang.String)
	 */
	@Override
	public Object getAttribute(String name) {
		// Returns null for an attribute that was never set.
		return attributes.get(name);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getAttributeNames()
	 */
	@Override
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRemotePort()
	 */
	@Override
	public int getRemotePort() {
		return 80;
	}

	@Override
	public String getRealPath(String path) {
		// Returns the argument unchanged; no mapping to a file-system location takes place.
		return path;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#isAsyncStarted()
	 */
	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#isSecure()
	 */
	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public Locale getLocale() {
		// Reads the JVM default on every call, so a change to Locale.setDefault shows up in later
		// calls.
		return Locale.getDefault();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getLocales()
	 */
	@Override
	public Enumeration<Locale> getLocales() {
		// A set holding just the default locale, so the enumeration yields exactly one element.
		Collection<Locale> locales = new HashSet<Locale>();
		locales.add(Locale.getDefault());
		return Collections.enumeration(locales);
	}

	@Override
	public String getMethod() {
		// The == comparison sends only RequestKind.DEFAULT into the first branch. Every other
		// value, including null, takes the second branch.
		if (method==RequestKind.DEFAULT ){
			return ConstantStrings.decode("");
		}else{
			return ConstantStrings.decode("");
		}
	}

	@Override
	public String getPathInfo() {
		return "";
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getProtocol()
	 */
	@Override
	public String getProtocol() {
		return ConstantStrings.decode("");
	}

	@Override
	public String getRequestedSessionId() {
		// Delegates to the current session, so the id follows any session installed through
		// setSession.
		return session.getId();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getReader()
	 */
	@Override
	public BufferedReader getReader() throws IOException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRemoteAddr()
	 */
	@Override
	public String getRemoteAddr() {
		return remoteAddress;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRemoteHost()
	 */
	@Override
	public String getRemoteHost() {
		// Resolves the name through HostResolver on every call; nothing is cached in this object.
		return HostResolver.getHostName(remoteAddress);
	}

	@Override
	public String getRequestURI() {
		return null;
	}

	@Override
	public HttpSession getSession() {
		// Return the current session, if an existing session is to be used
		return session;
	}

	@Override
	public HttpSession getSession(boolean create) {
		return null;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#removeAttribute(java.lang.String)
	 */
	@Override
	public void removeAttribute(String name) {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#setAttribute(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setAttribute(String name, Object object) {
		// Hashtable.put throws NullPointerException for a null name or value, so an attribute
		// cannot be set to null this way.
		attributes.put(name, object);
	}

	@Override
	public StringBuffer getRequestURL() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#startAsync()
	 */
	@Override
	public AsyncContext startAsync() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#startAsync(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getRequestDispatcher(java.lang.String)
	 */
	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getServletContext()
	 */
	@Override
	public ServletContext getServletContext() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#changeSessionId()
	 */
	@Override
	public String changeSessionId() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getContentLength()
	 */
	@Override
	public int getContentLength() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletRequest#getContentType()
	 */
	@Override
	public String getContentType() {
		// A fixed value, unaffected by any Content-Type line in headerText.
		return "text/html";
	}

	@Override
	public String getServletPath() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromURL()
	 */
	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl()
	 */
	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	/**
	* @param cookies The cookies to set.
	*/
	public void setCookies(Cookie[] cookies) {
		// Keeps the caller's array reference, so later changes to that array show through
		// getCookies.
		this.cookies = cookies;
	}


	/**
	* @param headerText The headerText to set.
	*/
	public void setHeaderText(String headerText) {
		// Replaces the whole block that the header getters parse. The new text should use the same
		// "Name: value" line form as the default text.
		this.headerText = headerText;
	}


	public void setParameter(String key, String value) {
		// Overwrites any earlier value for this key. A null key or value throws
		// NullPointerException.
		parameters.put(key, value);
	}

	@Override
	public boolean authenticate(HttpServletResponse response)
			throws IOException, ServletException {
		return false;
	}

	@Override
	public Part getPart(String name) throws IOException, IllegalStateException,
	ServletException {
		return null;
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass)
			throws IOException, ServletException {
		return null;
	}

}
