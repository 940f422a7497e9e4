/*
 * An in-memory HttpServletResponse for tests: body bytes go into a MockServletOutputStream,
 * headers into an InternetHeaders store and cookies into a list, and toBytes joins a status line,
 * a header block and the body into one byte array. The status, content type, encoding and locale
 * are plain fields that the setters overwrite. The stream is swapped for a new one by reset and
 * resetBuffer, while headers, cookies and status survive both calls.
 */
package com.velronia.commons.testing;

import com.velronia.commons.util.TGlob;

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

public class MockHttpResponse implements HttpServletResponse {
	private String characterEncoding = "";
	private String contentType;
	private Locale locale;
	/**
	 * Package-private and replaced on reset or resetBuffer, so a writer or stream fetched earlier
	 * keeps writing into the discarded buffer.
	 */
	MockServletOutputStream outputStream;
	private InternetHeaders headers;
	private List<Cookie> cookies;
	/**
	 * A contentLength of -1 means unset; bufferSize is only stored and returned and never limits
	 * the buffer.
	 */
	private int contentLength=-1, bufferSize = 4096;
	private int status;

	@Override
	public void setContentLength(int len) {
		contentLength = len;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// Each call wraps the same stream in a new PrintWriter, which buffers internally, so text
		// must be flushed before toBytes can see it.
		return new PrintWriter(outputStream);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		// The message is discarded; only the status code is kept.
		sendError(sc);
	}

	@Override
	public void sendError(int sc) throws IOException {
		status = sc;
	}

	@Override
	public void flushBuffer() throws IOException {
		outputStream.flush();
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	@Override
	public void setHeader(String name, String value) {
		headers.setHeader(name, value);
	}

	/**
	 * The header block is turned into bytes with the platform default charset, and the body is
	 * read as a snapshot at the moment of the call.
	 */
	public byte[] toBytes() {
		// Compile the header block and the content into one block of bytes and return it to the caller
		return TGlob.addByteArray(buildHeaderBlock().getBytes(), outputStream.getContent());
	}
	
	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String arg0) {
		characterEncoding = arg0;
	}

	public MockHttpResponse() {
		cookies = new ArrayList<Cookie>();
		contentType = "";
		locale = Locale.getDefault();
		status = HttpServletResponse.SC_OK;
		outputStream = new MockServletOutputStream();
		headers = new InternetHeaders();
	}

	@Override
	public String encodeURL(String arg0) {
		return arg0;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	@Override
	public void setDateHeader(String name, long date) {
		headers.setHeader(name, formatDate(date));
	}

	@Override
	public void addDateHeader(String name, long date) {
		headers.addHeader(name, formatDate(date));
	}

	@Override
	public void setContentType(String arg0) {
		contentType = arg0;
	}

	@Override
	public void resetBuffer() {
		outputStream = new MockServletOutputStream();
	}

	@Override
	public void setIntHeader(String name, int value) {
		headers.setHeader(name, value + "");
	}

	@Override
	public void setBufferSize(int arg0) {
		bufferSize = arg0;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public void sendRedirect(String arg0) throws IOException {
	}

	@Override
	public boolean containsHeader(String name) {
		// getHeader with a delimiter returns null only when no header of that name exists; the
		// delimiter merely joins several values.
		if (headers.getHeader(name, " ") != null) {
			return true;
		}
		return false;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int sc) {
		status = sc;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public void setLocale(Locale loc) {
	   locale = loc;
	}

	@Override
	public String encodeUrl(String url) {
		return url;
	}

	@Override
	public String encodeRedirectUrl(String url) {
		return url;
	}

	@Override
	public void setStatus(int sc, String sm) {
		status = sc;
	}

	@Override
	public void reset() {
		outputStream = new MockServletOutputStream();
	}

	public List<Cookie> getCookies() {
		return cookies;
	}
	
	/**
	 * Builds the status line and the header block, falling back to default headers when none were set.
	 */
	private String buildHeaderBlock() {
		// The status code sits between two decoded fragments to form the status line.
		StringBuffer sb = new StringBuffer(StringDecoder.decode("") + status + StringDecoder.decode(""));
		
		StringBuffer hdrsBuffy = new StringBuffer();
		// Each stored header line is ended with CRLF.
		for(Enumeration<?> e = headers.getAllHeaderLines(); e.hasMoreElements();) {
			hdrsBuffy.append((String)e.nextElement()).append("\r\n");
		}
		// The defaults are used only when no header was set at all, so a single setHeader call
		// suppresses the content type, date and length defaults as well.
		if (hdrsBuffy.length() == 0) {
			hdrsBuffy.append("").append(getContentType()).append(StringDecoder.decode("")).append(getCharacterEncoding()).append("\r\n")
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(formatDate(System.currentTimeMillis()))
				.append("\r\n").append(StringDecoder.decode(""));
			// Content-Length
			if (contentLength > 0) {
				// A length of 0 or the unset value -1 leaves this line out.
				hdrsBuffy.append(StringDecoder.decode("")).append(contentLength).append("\r\n");
			}
			
		}
		
		// The extra CRLF is the blank line that separates the headers from the body.
		sb.append(hdrsBuffy.toString()).append("\r\n");
		return sb.toString();
	}
	
	
	private String formatDate(long d) {
		// A new formatter is built on each call, so no formatter state is shared; Locale.US fixes
		// day and month names whatever the default locale is.
		SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""), Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("")));
		return formatter.format(Long.valueOf(d));
	}


	@Override
	public void addCookie(Cookie cookie) {
		cookies.add(cookie);		
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	@Override
	public String getHeader(String arg0) {
		// Several values under the same name are joined with no separator, and the result is null
		// when the header is absent.
		return headers.getHeader(arg0, "");
	}

	@Override
	public Collection<String> getHeaderNames() {
		// A name appears once for every header line that carries it, so duplicates are possible.
		Enumeration<?> e = headers.getAllHeaders();
		List<String> lis = new ArrayList<String>();
		while (e.hasMoreElements()) {
			Header h = (Header) e.nextElement();
			lis.add(h.getName());
		}
		return lis;
		
	}

	@Override
	public Collection<String> getHeaders(String name) {
		Enumeration<?> e = headers.getAllHeaders();
		List<String> lis = new ArrayList<String>();
		while (e.hasMoreElements()) {
			Header h;
			// Names are matched without regard to case, and values come back in stored order.
			if ((h = (Header) e.nextElement()).getName().equalsIgnoreCase(name)) {
				lis.add(h.getValue());
			}
		}
		return lis;
	
	}

	@Override
	public void addIntHeader(String name, int value) {
		headers.addHeader(name, value + "");
		
	}

	@Override
	public void addHeader(String name, String value) {
		headers.addHeader(name, value);
		
	}

	@Override
	public void setContentLengthLong(long len) {
	}

}
