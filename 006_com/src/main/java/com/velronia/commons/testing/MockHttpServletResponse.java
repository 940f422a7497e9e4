/*
 * Stands in for a servlet response in tests, holding status, headers, cookies and body in memory.
 * Headers live in an InternetHeaders set and the body in a BufferedServletOutputStream.
 * getOutputStream and getWriter both write into that buffer, and toBytes joins a text status line
 * and header block with the buffered body. reset and resetBuffer swap in a fresh buffer, so
 * streams handed out earlier no longer feed toBytes.
 */
package com.velronia.commons.testing;

import com.velronia.commons.util.FileUtils;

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

import unnamed.StringDecoder;

public class MockHttpServletResponse implements HttpServletResponse {

	private InternetHeaders headers;
	private Locale locale;
	/**
	 * The buffer size is only stored and returned; it does not limit the body buffer.
	 */
	private int bufferSize = 1024 * 4;
	/**
	 * -1 means unset.
	 */
	private int contentLength = -1;
	BufferedServletOutputStream outputStream;
	private int status;
	private String characterEncoding = "";
	private String contentType;
	private List<Cookie> cookies = new ArrayList<Cookie>();


	public int getStatus() {
		return status;
	}

	public MockHttpServletResponse() {
		contentType = "";
		this.locale = Locale.getDefault();
		status = HttpServletResponse.SC_OK;
		outputStream = new BufferedServletOutputStream(); 
		headers = new InternetHeaders();
	}


	public void setBufferSize(int size) {
		this.bufferSize = size;		
	}


	public String getContentType() {
		return contentType;
	}


	public void setCharacterEncoding(String charset) {
		this.characterEncoding = charset;
	}


	public Locale getLocale() {
		return locale;
	}


	public void setHeader(String name, String value) {
		headers.setHeader(name, value);
	}


	public void setStatus(int sc, String msg) {
		this.status = sc;
	}


	// Builds the status line and header block; default headers are used when none were set
	private String buildHeaderBlock() {
		// The status line comes first, then one CRLF-terminated line for each stored header, in
		// the order InternetHeaders keeps them.
		String retVal = StringDecoder.decode("") + status + StringDecoder.decode("");
		StringBuffer sb = new StringBuffer();
		
		for (Enumeration e = headers.getAllHeaderLines(); e.hasMoreElements();) {
			sb.append((String)e.nextElement()).append("\r\n");
		}
		
		// Default lines are built only when no header at all was set. A single setHeader call
		// therefore drops every default, including the content length line.
		if (sb.length() == 0) {
			sb.append("").append(getContentType()).append(StringDecoder.decode("")).append(getCharacterEncoding()).append("\r\n");
			sb.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(formatDate(System.currentTimeMillis())).append("\r\n");
			sb.append(StringDecoder.decode(""));
			// Both the unset -1 and setContentLength(0) leave the length line out.
			if (contentLength > 0) {
				sb.append(StringDecoder.decode("")).append(contentLength).append("\r\n");
			}
		}
		
		// A blank line ends the header block, before the body bytes that toBytes appends.
		retVal += sb.toString() + "\r\n"; 
		return retVal;
	}


	public List<Cookie> getCookies() {
		return cookies;
	}


	public void addIntHeader(String name, int value) {
		headers.addHeader(name, "" + value);
	}


	public PrintWriter getWriter() throws IOException {
		// Each call wraps the same buffer in a new PrintWriter without auto-flush, so text reaches
		// the buffer and toBytes only after the writer is flushed or closed.
		return new PrintWriter(outputStream);
	}


	public String getCharacterEncoding() {
		return characterEncoding;
	}


	public void setContentType(String type) {
		contentType = type;
	}


	/**
	 * The message is dropped; only the code is recorded as the status.
	 */
	public void sendError(int sc, String msg) throws IOException {
		sendError(sc);
	}


	public int getBufferSize() {
		return bufferSize;
	}


	public void addHeader(String name, String value) {
		headers.addHeader(name, value);
	}


	public void setLocale(Locale loc) {
		this.locale = loc;
	}


	public void setStatus(int sc) {
		this.status = sc;
	}

	public void setIntHeader(String name, int value) {
		headers.setHeader(name, "" + value);
	}


	@Override
	public void setContentLengthLong(long len) {		
	}


	@Override
	public boolean isCommitted() {
		// No commit is ever reported, even after flushBuffer or toBytes.
		return false;
	}


	@Override
	public void sendRedirect(String location) throws IOException {
	}


	@Override
	public void reset() {
		// Only the body is replaced; status, headers and cookies stay as they were.
		outputStream = new BufferedServletOutputStream();
	}


	@Override
	public Collection<String> getHeaders(String name) {
		// Names match case-insensitively, and each value of a repeated header is returned. When
		// nothing matches, the list is empty.
		Enumeration headerList = headers.getAllHeaders();
		List<String> values = new ArrayList<String>();
		
		for (; headerList.hasMoreElements();) {
			Header hdr = (Header) headerList.nextElement();
			if (hdr.getName().equalsIgnoreCase(name)) {
				values.add(hdr.getValue());
			}
		}
		
		return values;
	}


	@Override
	public String encodeURL(String url) {
		return url;
	}


	@Override
	public Collection<String> getHeaderNames() {
		// A name is listed once per header line, so repeated headers give duplicate names.
		Enumeration headerList = headers.getAllHeaders();
		List<String> values = new ArrayList<String>();
		
		for (; headerList.hasMoreElements();) {
			Header hdr = (Header) headerList.nextElement();
			values.add(hdr.getName());
		}
		
		return values;
	}


	@Override
	public void resetBuffer() {	    
	    outputStream = new BufferedServletOutputStream();
	}

	@Override
	public void flushBuffer() throws IOException {
	    outputStream.flush();
	}

	// Servlet API Methods
	public ServletOutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	public void setDateHeader(String name, long date) {
		headers.setHeader(name, formatDate(date));
	}

	public boolean containsHeader(String name) {
		// InternetHeaders.getHeader joins all values of the name with the delimiter and returns
		// null when the header is absent.
		if (headers.getHeader(name, StringDecoder.decode("")) != null) {
			return true;
		}
		return false; 
	}

	public void addDateHeader(String name, long date) {
		headers.addHeader(name, formatDate(date));
	}

	public String getHeader(String name) {
		return headers.getHeader(name, StringDecoder.decode(""));
	}

	public byte[] toBytes() {		
		// The header block is built when toBytes runs, so a default date reflects that moment.
		// String.getBytes uses the platform charset, not characterEncoding.
		return FileUtils.concat(buildHeaderBlock().getBytes(), outputStream.toByteArray());
	}

	public String encodeRedirectURL(String url) {
		return url;
	}


	private String formatDate(long millis) {
		// A new formatter for each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe. The zone is set explicitly, so output does not depend on the host's default
		// zone.
		final SimpleDateFormat sd = new SimpleDateFormat(StringDecoder.decode(""), Locale.US);
		sd.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("")));
		return sd.format(millis);
	}


	@SuppressWarnings("deprecation")
	@Override
	public void sendError(int code) throws IOException {
		status = code;
	}
	public String encodeRedirectUrl(String url) {
		return url;
	}
	
	@Override
	public void setContentLength(int length) {
		// Only the default header block reads this value; setContentLengthLong leaves it
		// unchanged.
		this.contentLength = length;
	}
	
	public String encodeUrl(String url) {
		return url;
	}
}
