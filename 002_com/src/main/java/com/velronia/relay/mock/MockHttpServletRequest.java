/*
 * Stands in for a servlet request when there is no container. The constructor fixes the method and
 * remote address, creates an empty parameter table, a canned header block and a fresh
 * MockHttpSession. Every header getter parses the rawHeaders string again with InternetHeaders, so
 * setRawHeaders changes what all of them return from the next call on. Parameters and attributes
 * live in Hashtables filled through addParameter and setAttribute, while most other servlet
 * queries return fixed values or null. getRemoteHost resolves remoteAddr through HostResolver on
 * every call.
 */
package com.velronia.relay.mock;

import com.velronia.util.FileUtils;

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
import javax.servlet.http.Part;

import unnamed.StringDecoder;

public class MockHttpServletRequest implements HttpServletRequest {

	/**
	 * Only matters to getMethod, which tells POST apart from every other value, null included.
	 */
	private RequestMethod method;
	/**
	 * Header lines separated by CRLF and closed by an empty line; nothing parsed from it is
	 * cached.
	 */
	private String rawHeaders;
	/**
	 * Starts as UTF-8 and is replaced as given by setCharacterEncoding, with no check of the name.
	 */
	private String characterEncoding = "UTF-8";
	private String remoteAddr;
	private Cookie[] cookies;
	private HttpSession session;
	/**
	 * Hashtable rejects null keys and values, so setAttribute with a null value throws
	 * NullPointerException.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<>();
	/**
	 * Created in the constructor; holds one value per name.
	 */
	private Hashtable<String, String> parameters;

	public boolean authenticate(HttpServletResponse arg0) throws IOException, ServletException { return false;}
	public AsyncContext getAsyncContext() { return null; }
	public String getAuthType() { return null; }
	public String getContextPath() { return null; }
	public DispatcherType getDispatcherType() { return null; }
	public String getLocalAddr() { return ""; }
	public String getLocalName() { return "localhost"; }
	public int getLocalPort() { return 80; }
	public String getPathInfo() { return ""; }
	public String getPathTranslated() { return ""; }
	public String getRealPath(String path) { return path; }
	public String getRemoteUser() { return null; }
	public RequestDispatcher getRequestDispatcher(String path) { return null;}
	public String getServletPath() { return null; }
	public boolean isAsyncStarted() { return false; }
	public boolean isAsyncSupported() { return false; }
	public void login(String username, String password) throws ServletException { }
	public void logout() throws ServletException {	}	
	public AsyncContext startAsync() {	return null; }
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) { return null; }
	/**
	 * A second call with the same name replaces the earlier value, and a null value throws
	 * NullPointerException.
	 */
	public void addParameter(String name, String value) { parameters.put(name, value); }
	public boolean isRequestedSessionIdFromURL() { return false; }
	public String getRequestURI() {	return null; }
	public Collection<Part> getParts() throws IOException, IllegalStateException, ServletException { return null; }
	public Part getPart(String name) throws IOException, IllegalStateException, ServletException { return null; }
	@Override
	public Locale getLocale() {	return Locale.getDefault();	}
	@Override
	public Enumeration<Locale> getLocales() {		
		// Built anew on each call, so the enumeration always holds exactly the current default
		// locale.
		final Collection<Locale> c = new HashSet<>();
		c.add(Locale.getDefault());
		return Collections.enumeration(c);
	}
	@Override
	public String getProtocol() { 	return StringDecoder.decode(""); }
	@Override
	public String getScheme() { return StringDecoder.decode(""); }
	@Override
	public boolean isSecure() { return false; }
	@Override
	public boolean isUserInRole(String role) { return false; }
	@Override
	public BufferedReader getReader() throws IOException { return null; }
	@Override
	public String getQueryString() { return ""; }
	@Override
	public int getContentLength() {	return 0; }
	@Override
	public int getServerPort() { return 80; }
	@Override
	public void setCharacterEncoding(String arg0) throws UnsupportedEncodingException {	this.characterEncoding = arg0; }
	@Override
	public boolean isRequestedSessionIdFromCookie() {	return false; }	
	public void setSession(HttpSession s) { this.session = s; }
	@Override
	public Enumeration<String> getParameterNames() { return this.parameters.keys(); }	
	public ServletContext getServletContext() {	return null; }
	@Override
	public ServletInputStream getInputStream() throws IOException {
		return null;
	}
	@Override
	public String getParameter(String arg0) {
		// Returns null for a name never added; a null name throws NullPointerException.
		return this.parameters.get(arg0);
	}
	@Override
	public Map<String, String[]> getParameterMap() {
		return null;
	}
	@Override
	public String[] getParameterValues(String arg0) {
		// Always a one-element array, so callers never get a null array; for an unknown name its
		// only element is null.
		final String[] name = new String[1];
		name[0] = getParameter(arg0);
		return name;
	}
	@Override
	public String getRemoteAddr() {
		return this.remoteAddr;
	}
	public int getRemotePort() {
		return 80;
	}
	@Override
	public String getRemoteHost() {
		// Not cached: each call passes remoteAddr to HostResolver.lookupPtrJoined and returns its
		// result.
		return com.velronia.core.util.dns.HostResolver.lookupPtrJoined(this.remoteAddr);
	}

	@Override
	public String getContentType() {
		return "text/html";
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}	

	@Override
	public HttpSession getSession(boolean arg0) {
		return null;
	}
	public String getMethod() {
		// POST yields one decoded string; any other method, and a null one, yields the other.
		if (this.method == RequestMethod.POST)
			return StringDecoder.decode("");
		return StringDecoder.decode("");
	}
	/**
	 * The session made here lets getSession and getRequestedSessionId work until setSession
	 * replaces it.
	 */
	public MockHttpServletRequest(RequestMethod m, String remoteIp) {
		this.attributes = new Hashtable<>();
		this.method = m;
		this.remoteAddr = remoteIp;
		this.parameters = new Hashtable<>();
		// The closing empty line is where InternetHeaders stops reading headers.
		this.rawHeaders = "Host: localhost\r\n" + 
				"User-Agent: Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:73.0) Gecko/20100101 Firefox/73.0\r\n" + 
				"Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8\r\n" + 
				"Accept-Language: en-US,en;q=0.5\r\n" + 
				"Accept-Encoding: gzip, deflate\r\n" + 
				"Referer: http://localhost:7860/FrontController?operation=205\r\n" + 
				"DNT: 1\r\n" + 
				"Connection: keep-alive\r\n" + 
				"Cookie: JSESSIONID=EA0D517463F41094DAFFD052DE47F979\r\n" + 
				"Upgrade-Insecure-Requests: 1\r\n" + 
				"Cache-Control: max-age=0\r\n" + 
				"\r\n";
		this.session = new MockHttpSession();
	}
	@Override
	public Enumeration<String> getHeaders(String arg0) {
		// getMatchingHeaderLines yields whole "Name: value" lines, not bare values; null if the
		// block cannot be parsed.
		try { return new InternetHeaders(FileUtils.toInputStream(this.rawHeaders)).getMatchingHeaderLines(new String[]{arg0}); }
		catch (MessagingException e) {
			return null;
		}
	}
	@Override
	public Cookie[] getCookies() {
		// Null until setCookies is called.
		return this.cookies;
	}
	public void setCookies(Cookie[] cookies) {this.cookies = cookies;}
	@Override
	public void removeAttribute(String arg0) {
	}

	@Override
	public Object getAttribute(String arg0) {
		// Null for a name never set.
		return this.attributes.get(arg0);
	}
	@Override
	public Enumeration<String> getAttributeNames() {		
		return this.attributes.keys();
	}
	@Override
	public String getCharacterEncoding() {
		return this.characterEncoding;
	}
	public int getIntHeader(String name) {
		return 0;
	}

	@Override
	public String getServerName() {
		return StringDecoder.decode("");
	}

	@Override
	public void setAttribute(String key, Object value) {
		this.attributes.put(key, value);		
	}
	@Override
	public Principal getUserPrincipal() { return null; }

	@Override
	public StringBuffer getRequestURL() { return null;  }
	@Override
	public HttpSession getSession() { 	return this.session; }
	@Override
	public long getDateHeader(String name) { return 0; }
	@Override
	public Enumeration<String> getHeaderNames() {
		// Yields every header line in full, in the order it appears in rawHeaders.
		try { return new InternetHeaders(FileUtils.toInputStream(this.rawHeaders)).getAllHeaderLines(); }
		catch (MessagingException e) {
			return null;
		} 
	}
	@Override
	public String getHeader(String name) {		
		try {
			final InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(this.rawHeaders));
			// Several headers with the same name come back joined by CRLF; null when none match or
			// parsing fails.
			return headers.getHeader(name, "\r\n");
		} catch (MessagingException e) {
		}
		return null;
	}

	/**
	 * Replaces the raw header block read by the header getters
	 * @param s header lines separated by CRLF
	 */
	public void setRawHeaders(final String s) {
		// Read afresh by every header getter, so it takes effect on the next lookup.
		this.rawHeaders = s;
	}

	@Override
	public String getRequestedSessionId() {
		// Delegates to whatever session is current, so it needs a non-null session.
		return this.session.getId();
	}

}
