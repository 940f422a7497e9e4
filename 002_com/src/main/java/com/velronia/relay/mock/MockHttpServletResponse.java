/*
 * Captures a servlet response in memory so toBytes can turn it into raw HTTP bytes. Body bytes go
 * to a MockOutputStream, written directly or through getWriter. Headers go to an InternetHeaders,
 * while status, content type, encoding and length are plain fields. toBytes puts the output of
 * buildHeaderBlock in front of the body: a status line, then the added headers or, when none were
 * added, a default block made from content type, encoding, the current date and the length. reset
 * and resetBuffer drop only the body by swapping in a new stream.
 */
package com.velronia.relay.mock;

import com.velronia.util.FileUtils;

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

	private String contentType;
	/**
	 * Stored and returned only; nothing here flushes at this size.
	 */
	private int bufferSize = 1024 * 4;	
	private InternetHeaders headers;
	private String characterEncoding;	
	private List<Cookie> cookies;
	/**
	 * The constructor sets -1 for "not set"; buildHeaderBlock writes a length line only for values
	 * above zero.
	 */
	private int contentLength;
	private Locale locale;
	private int statusCode;
	/**
	 * Replaced by reset and resetBuffer, so a stream or writer obtained earlier keeps writing into
	 * the dropped buffer.
	 */
	MockOutputStream stream;
	
	@Override
	public void addCookie(Cookie arg0) {
		// Kept in the list returned by getCookies; buildHeaderBlock writes no cookie lines.
		this.cookies.add(arg0);
	}

	@Override
	public void sendRedirect(String arg0) throws IOException {
	}
	
	/**
	 * Builds the status line from statusCode, then appends each added header line followed by
	 * CRLF.
	 */
	private String buildHeaderBlock() {
		final String status = StringDecoder.decode("") + this.statusCode + StringDecoder.decode("");
		final Enumeration<?> e = this.headers.getAllHeaderLines();
		
		final StringBuffer s = new StringBuffer();
		while (e.hasMoreElements()) s.append((String) e.nextElement()).append("\r\n");
		
		// Without explicit headers, fall back to a default header block 
		if (s.length() == 0) {
			final StringBuilder b = new StringBuilder();
			b.append("Content-Type: ")
				.append(getContentType())
				.append(StringDecoder.decode(""))
				.append(getCharacterEncoding()).append("\r\n")
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(formatHttpDate(System.currentTimeMillis())).append("\r\n")
				.append(StringDecoder.decode(""));
			s.append(b.toString());
			
			// The length header is only written when a content length was set
			if (this.contentLength > 0) s.append(StringDecoder.decode("")).append(this.contentLength).append("\r\n");
		}
		// The final CRLF leaves the blank line that separates headers from the body.
		return (status + s.toString() + "\r\n");
	}

	@Override
	public Collection<String> getHeaderNames() {
		// One entry per header line, so a name added twice appears twice, in the order added.
		final Enumeration<?> e = this.headers.getAllHeaders();
		final List<String> list = new ArrayList<>();
		while (e.hasMoreElements()) {
			final Header h = (Header) e.nextElement();
			list.add(h.getName());
		}
		return list;
	}

	@Override
	public int getBufferSize() {
		return this.bufferSize;
	}

	@Override
	public void setStatus(int arg0) {
		this.statusCode = arg0;
	}

	@Override
	public void setStatus(int arg0, String arg1) {
		// The reason phrase is dropped; only the code is kept.
		this.statusCode = arg0;
	}

	@Override
	public boolean containsHeader(String header) {
		return this.headers.getHeader(header, StringDecoder.decode("")) != null;
	}

	@Override
	public String getHeader(String header) {
		return this.headers.getHeader(header, StringDecoder.decode(""));
	}

	@Override
	public void sendError(int arg0, String arg1) throws IOException {
		// The message is dropped, so this only records the status code.
		sendError(arg0);
	}

	@Override
	public void setLocale(Locale arg0) {
		this.locale = arg0;
	}

	@Override
	public int getStatus() {
		return this.statusCode;
	}

	@Override
	public void reset() {
		// Only the body is discarded; headers, status and cookies stay.
		this.stream = new MockOutputStream();
	}

	@Override
	public void setCharacterEncoding(String arg0) {
		this.characterEncoding = arg0;

	}

	@Override
	public void addDateHeader(String arg0, long arg1) {
		// Adds beside any earlier header of the same name, whereas setDateHeader replaces them.
		this.headers.addHeader(arg0, formatHttpDate(arg1));
	}

	@Override
	public void setDateHeader(String arg0, long arg1) {
		this.headers.setHeader(arg0, formatHttpDate(arg1));
	}

	@Override
	public void setHeader(String arg0, String arg1) {
		this.headers.setHeader(arg0, arg1);
	}

	@Override
	public void addIntHeader(String arg0, int arg1) {
		this.headers.addHeader(arg0, arg1 + "");
	}

	@Override
	public void setContentType(String arg0) {
		this.contentType = arg0;
	}

	@Override
	public String encodeRedirectUrl(String arg0) {
		return arg0;
	}
	
	public byte[] toBytes() {
		// Header text is encoded with the platform default charset through getBytes; each call
		// re-stamps the date in the default block.
		return FileUtils.concat(buildHeaderBlock().getBytes(), this.stream.getBytes());
	}

	@Override
	public void setContentLength(int arg0) {
		this.contentLength = arg0;
	}

	public void setContentLengthLong(long length) {
		this.contentLength = (int) length;
	}

	@Override
	public String encodeRedirectURL(String arg0) {
		return arg0;
	}

	private String formatHttpDate(long time) {
		// A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
		// day and month names in English whatever the default locale.
		final SimpleDateFormat fmt = new SimpleDateFormat(StringDecoder.decode(""), Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("")));
		return fmt.format(time);
	}
	
	@Override
	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public String getContentType() {
		return this.contentType;
	}

	@Override
	public void flushBuffer() throws IOException {
		this.stream.flush();
		
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return this.stream;
	}

	@Override
	public boolean isCommitted() {
		// Always false, since nothing is ever sent.
		return false;
	}

	@Override
	public String getCharacterEncoding() {
		return this.characterEncoding;
	}

	@Override
	public String encodeURL(String arg0) {
		return arg0;
	}

	@Override
	public void setIntHeader(String arg0, int arg1) {
		this.headers.setHeader(arg0, arg1 + "");
	}

	@Override
	public Collection<String> getHeaders(String name) {
		final Enumeration<?> e = this.headers.getAllHeaders();
		final List<String> list = new ArrayList<>();
		while (e.hasMoreElements()) {
			final Header h = (Header) e.nextElement();
			// Matches names without regard to case and returns values in the order added.
			if (h.getName().equalsIgnoreCase(name)) list.add(h.getValue());
		}
		return list;
	}

	@Override
	public void setBufferSize(int buffersize) {
		this.bufferSize = buffersize;		
	}

	@Override
	public void resetBuffer() {
		this.stream = new MockOutputStream();			
	}

	@Override
	public void addHeader(String arg0, String arg1) {
		this.headers.addHeader(arg0, arg1);		
	}

	@Override
	public void sendError(int sc) throws IOException {
		this.statusCode = sc;
		
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// Each call wraps the current stream in a new buffered PrintWriter that uses the platform
		// charset; its text reaches the stream, and so toBytes, only after it is flushed or
		// closed.
		return new PrintWriter(this.stream);
	}

	/**
	 * Defaults: UTF-8, text/html, status 200, length -1, empty headers, cookies and body.
	 */
	public MockHttpServletResponse() {
		this.characterEncoding = "UTF-8";
		this.contentLength = -1;
		this.cookies = new ArrayList<>();
		this.contentType = "text/html";
		this.locale = Locale.getDefault();
		this.statusCode = HttpServletResponse.SC_OK;
		this.stream = new MockOutputStream();
		this.headers = new InternetHeaders();
	}
	
	public String encodeUrl(String url) { return url; }

	public List<Cookie> getCookies() { return this.cookies; }
	
}
