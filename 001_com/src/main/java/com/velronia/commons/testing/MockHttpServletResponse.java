/*
 * Records what a servlet does to a response instead of sending it: status, content type, locale,
 * cookies and headers are kept in fields, and body bytes go to an in-memory
 * MockServletOutputStream. toBytes joins a status line, the headers and a blank line with the
 * captured body, so a test can inspect the response as raw HTTP bytes. Redirects, commit state and
 * buffering are not modelled beyond storing the values.
 */
package com.velronia.commons.testing;

import com.velronia.commons.util.FileUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class MockHttpServletResponse implements HttpServletResponse
{

	MockServletOutputStream outputStream;
	private int status;
	private String contentType;
	private List<Cookie> cookies;
	private Locale locale;
	private String characterEncoding = "UTF-8";
	/**
	 * -1 means no length was set; only a positive value reaches the default header block.
	 */
	private int contentLength = -1;
	private InternetHeaders headers;
	private int bufferSize = 4096;
	
	public MockHttpServletResponse()
	{
		cookies = new ArrayList<Cookie>();
		contentType = "text/html";
		locale = Locale.getDefault();
		status = HttpServletResponse.SC_OK;
		outputStream = new MockServletOutputStream();
		headers = new InternetHeaders();
	}
	
	public int getStatus() {

		return status;
	}

	public void setCharacterEncoding(String arg0)
	{
		characterEncoding = arg0;
	}

	public String encodeUrl(String arg0) {

		return arg0;
	}

	public void addCookie(Cookie arg0) {

		cookies.add(arg0);
	}

	public void addIntHeader(String arg0, int arg1) {

		// Adds another line for the name, so repeated calls keep every value; setIntHeader below
		// does the same.
		headers.addHeader(arg0,  new StringBuilder().append(arg1).toString());
	}

	public boolean isCommitted() {

		return false;
	}

	public Locale getLocale() {

		return locale;
	}

	public void setContentType(String arg0) {

		contentType = arg0;
	}

	public String getContentType() {

		return contentType;
	}

	public List<Cookie> getCookies() {

		return cookies;
	}

	public String encodeRedirectURL(String arg0) {

		return arg0;
	}

	public String getHeader(String arg0) {

		// InternetHeaders joins all values for the name with the given delimiter and returns null
		// when the name is absent, which containsHeader relies on.
		return headers.getHeader(arg0, unnamed.I.C(""));
	}

	public String encodeURL(String arg0) {

		return arg0;
	}

	public void setHeader(String arg0, String arg1) {

		headers.setHeader(arg0, arg1);
		
	}

	public void setDateHeader(String arg0, long arg1) {

		headers.setHeader(arg0, formatDate(arg1));
	}

	public void setContentLength(int arg0) {

		contentLength = arg0;
	}

	public void sendRedirect(String arg0) throws IOException
	{
		
	}
	
	private String buildHeaderBlock() {
		
		
		String statusLine = new StringBuilder(unnamed.I.C("")).append(status).append(unnamed.I.C("")).toString();
		
		
		Enumeration<String> e = headers.getAllHeaderLines();
		
		StringBuffer headerBlock = new StringBuffer();
		while ( e.hasMoreElements() )
		{
			// Each stored header line ends in CRLF, in the order InternetHeaders keeps them.
			headerBlock.append(e.nextElement()).append("\r\n");
		}
		
		//If nothing has been set so far, generate some default values
		if ( headerBlock.length() == 0 )
		{
			headerBlock.append(new StringBuilder("Content-Type: ").append(getContentType()).append(unnamed.I.C(""))
							.append(getCharacterEncoding()).append("\r\n")
							.append(unnamed.I.C("")).append(unnamed.I.C(""))
							.append(formatDate(System.currentTimeMillis())).append("\r\n")
							.append(unnamed.I.C("")).toString());
			
			if ( contentLength > 0 )
			{
				headerBlock.append(unnamed.I.C("")).append(contentLength).append("\r\n");
			}
			
		}
		
		
		// The trailing CRLF gives the blank line that ends the header section before the body.
		return new StringBuilder(String.valueOf(statusLine)).append(headerBlock.toString()).append("\r\n").toString();
	}

	public void setStatus(int arg0) {

		status = arg0;
	}

	public void setBufferSize( int arg0 ) { 
		
		bufferSize = arg0; 
	}
	
	public void resetBuffer() {
		// Replacing the stream discards written bytes but keeps the status and headers; reset
		// below does the same.
		outputStream = new MockServletOutputStream();
	}

	public ServletOutputStream getOutputStream() throws IOException {

		return outputStream;
	}

	public PrintWriter getWriter() throws IOException {

		// Each call wraps the stream in a new buffered PrintWriter that uses the platform default
		// charset, not characterEncoding, so text reaches the stream only once the writer is
		// flushed or closed.
		return new PrintWriter(outputStream);
	}

	public boolean containsHeader(String arg0) { 
		
		if( headers.getHeader( arg0, unnamed.I.C("")) != null ) { 
			return true; 
		} 

		return false; 
	}
	
	public Collection<String> getHeaders(String arg0)
	{ 
		Enumeration<Header> e = (Enumeration<Header>) headers.getAllHeaders();
		List<String> list = new ArrayList<String>();
		
		while( e.hasMoreElements()) { 
			
			Header h = e.nextElement();
			// Names match case-insensitively, and values come back in the order they were added.
			if( h.getName().equalsIgnoreCase( arg0 )) { 
				list.add( h.getValue() );
			}
		}
		
		return list; 
	} 
	
	public String encodeRedirectUrl(String arg0) { 
		 
		return arg0; 
	} 
	
	public void reset() { 
		
		outputStream = new MockServletOutputStream();
	} 
	 
	public void sendError(int arg0) throws IOException {

		// Only the status changes; no body or message is written.
		status = arg0;
	}

	public void addHeader(String arg0, String arg1) { 
		
		headers.addHeader( arg0, arg1 ); 
	}

	public void setIntHeader(String arg0, int arg1) { 
		
		headers.addHeader( arg0, new StringBuilder().append(arg1).toString());
	}

	private String formatDate( long time ) { 
		 
		// A fresh SimpleDateFormat per call keeps no shared formatter state; DateFormat.format
		// accepts a Long as milliseconds since the epoch.
		SimpleDateFormat fmt = new SimpleDateFormat( unnamed.I.C(""), Locale.US );
		fmt.setTimeZone(TimeZone.getTimeZone(unnamed.I.C("")));
		return fmt.format(new Long( time ));
	} 

	public String getCharacterEncoding() {

		return characterEncoding;
	}

	public int getBufferSize() {

		return bufferSize;
	}
	
	public Collection<String> getHeaderNames() { 
		
		Enumeration<Header> e = (Enumeration<Header>) headers.getAllHeaders();
		List<String> list = new ArrayList<String>();
		
		while( e.hasMoreElements()) { 
			
			Header h = e.nextElement();
			// One entry per header line, so a name added twice appears twice.
			list.add( h.getName() );
		}
		
		return list; 
	} 

	public void flushBuffer() throws IOException {

		outputStream.flush();
		
	}

	/**
	 * Returns the status line and headers followed by the written content.
	 */
	public byte[] toBytes() {
		
		// getBytes uses the platform default charset for the header text; the body bytes are
		// copied from the stream as written.
		return FileUtil.concat( buildHeaderBlock().getBytes(), outputStream.getContent() );
	}

	public void sendError(int arg0, String arg1) throws IOException {

		sendError( arg0 );
	}

	public void addDateHeader( String arg0, long arg1) {

		headers.addHeader( arg0, formatDate( arg1 ));
		
	}

	public void setLocale(Locale arg0) {

		this.locale = arg0;
	}

	public void setStatus(int arg0, String arg1) {

		this.status = arg0;
	}

}
