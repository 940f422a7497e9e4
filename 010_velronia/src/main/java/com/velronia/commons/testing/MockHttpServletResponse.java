/*
 * Records in memory what servlet code sends in a response: status, headers, cookies and body
 * bytes, for inspection in tests. Headers are kept in a javax.mail InternetHeaders list. The body
 * goes to a CapturingOutputStream. getResponseBytes joins them into one array: the status line,
 * the header lines, a blank line, then the body. Reset methods replace the capture stream, so
 * writers or streams obtained earlier keep writing into the discarded one.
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

import unnamed.StringDecoder;

/**
 * A mock implementation of HttpServletResponse interface.
*/ 
public class MockHttpServletResponse implements HttpServletResponse {
	private int statusCode;
	/**
	 * Defaults to 4096 bytes. It is only stored and returned and does not limit what is captured.
	 */
	private int bufferSize = 4 * 1024;
	private String characterEncoding = "";
	private String contentType;
	CapturingOutputStream os;
	private List<Cookie> cookies;
	private InternetHeaders headers;

	public MockHttpServletResponse(){
		this.cookies = new ArrayList<Cookie>();
		this.contentType = "";
		this.locale = Locale.getDefault(); 
		this.statusCode = HttpServletResponse.SC_OK;
		this.os = new CapturingOutputStream();
		this.headers = new InternetHeaders();

	}
	public int getBufferSize() {
		return this.bufferSize;
	}

	public ServletOutputStream getOutputStream() 
	throws IOException {
		return this.os;
	}

	public void addCookie(Cookie arg0) {
		this.cookies.add(arg0);
	}

	/**
	 * Returns names in insertion order. A name appears once per added value, so repeated adds give
	 * duplicates.
	 */
	@SuppressWarnings("unchecked")
	public Collection<String> getHeaderNames() {
		Enumeration<Header> en = this.headers.getAllHeaders();
		List<String> l = new ArrayList<String>();
		for (; en.hasMoreElements() ; ){
			l.add(en.nextElement().getName());
		}
		return l;
	}

	public void setIntHeader(String arg0, int arg1) {
		this.headers.addHeader(arg0, "" + arg1);
	}

	public void resetBuffer() {
		this.os = new CapturingOutputStream();
	}

	/**
	 * Each call wraps the current stream in a new PrintWriter, which buffers text internally. Text
	 * reaches the captured bytes only after the caller flushes or closes that writer; flushBuffer
	 * does not flush it.
	 */
	public PrintWriter getWriter() throws IOException {
		return new PrintWriter(os);
	}

	public void setContentType(String arg0) {
		this.contentType = arg0;
	}

	/**
	 * The header text is encoded with the platform default charset, while the body bytes are
	 * appended unchanged.
	 */
	public byte[] getResponseBytes() {
		// Build header block
		String headerBlock = buildHeaderBlock();
		return FileUtil.concat(headerBlock.getBytes(), os.getContent());
	}

	/**
	 * setHeader replaces any earlier values for the name, while addDateHeader appends another
	 * value.
	 */
	public void setDateHeader(String arg0, long arg1) {
		this.headers.setHeader(arg0, formatDate(arg1));
	}

	public void sendError(int arg0, String arg1) 
	throws IOException {
		sendError(arg0);
	}

	public void sendRedirect(String arg0) 
	throws IOException {

	}

	public boolean isCommitted() {
		return false;
	}

	public String encodeUrl(String arg0) {
		return arg0;
	}

	/**
	 * Only the status code is recorded; the body and headers are left unchanged.
	 */
	public void sendError(int arg0) 
	throws IOException {
		statusCode = arg0;
	}

	public void setStatus(int arg0) {
		statusCode = arg0;
	}

	public void addDateHeader(String arg0, long arg1) {
		this.headers.addHeader(arg0, formatDate(arg1));
	}


	@SuppressWarnings("unchecked")
	public Collection<String> getHeaders(String name) {
		Enumeration<Header> en = this.headers.getAllHeaders();
		List<String> l = new ArrayList<String>();
		for (; en.hasMoreElements() ; ){
			Header h = en.nextElement();
			if (h.getName().equalsIgnoreCase(name)){
				l.add(h.getValue());
			}
		}
		return l;
	}

	public String encodeRedirectURL(String arg0) {
		return arg0;
	}

	private Locale locale;
	public void setLocale(Locale arg0) {
		this.locale = arg0;
	}

	public void flushBuffer() throws IOException {
		this.os.flush();
	}

	public void setContentLength(int arg0) {
		this.contentLength = arg0;
	}

	public Locale getLocale() {
		return this.locale;
	}

	public String getContentType(){
		return this.contentType;
	}

	public void setStatus(int arg0, String arg1) {
		statusCode = arg0;
	}

	public void reset() {
		this.os = new CapturingOutputStream();
	}

	public String encodeRedirectUrl(String arg0) {
		return arg0;
	}

	public void setCharacterEncoding(String arg0) {
		this.characterEncoding = arg0;
	}

	public void addHeader(String arg0, String arg1) {
		this.headers.addHeader(arg0, arg1);
	}

	/**
	 * InternetHeaders returns null when no header of that name exists; otherwise it returns the
	 * values joined with the given delimiter, so any non-null result means the header is present.
	 */
	public boolean containsHeader(String arg0) {
		return (this.headers.getHeader(arg0, " ") != null ? true : false);
	}

	public List<Cookie> getCookies(){
		return this.cookies;
	}

	public void setBufferSize(int arg0) {
		this.bufferSize = arg0;
	}

	public String getCharacterEncoding() {
		return this.characterEncoding;
	}

	public String getHeader(String arg0) {
		return this.headers.getHeader(arg0, StringDecoder.decode(""));
	}

	public void addIntHeader(String arg0, int arg1) {
		this.headers.addHeader(arg0, "" + arg1);
	}

	public String encodeURL(String arg0) {
		return arg0;
	}

	public int getStatus() {
		return this.statusCode;
	}

	public void setHeader(String arg0, String arg1) {
		this.headers.setHeader(arg0, arg1);
	}

	/**
	 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * calls. Locale.US keeps month and day names independent of the default locale.
	 */
	private String formatDate(long dt){
		SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("")));  
		return sdf.format(dt);
	}

	/**
	 * -1 means no length was set. Because the check below requires a value greater than zero, a
	 * length of zero is never written either.
	 */
	private int contentLength = -1;
	private String buildHeaderBlock(){
		String statusLine = StringDecoder.decode("") + statusCode + StringDecoder.decode("");
		StringBuffer buff = new StringBuffer();

		// Each stored header is emitted as a single line ending in CRLF, in insertion order.
		for (Enumeration<String> en = this.headers.getAllHeaderLines(); en.hasMoreElements(); ){
			buff.append(en.nextElement()).append("\r\n");
		}
		// Without explicit headers, write a default set
		if (buff.length() == 0){
			buff.append("" + this.getContentType()).append(StringDecoder.decode("")).append(this.getCharacterEncoding()).append("\r\n");
			buff.append(StringDecoder.decode(""));
			buff.append(StringDecoder.decode("")).append(formatDate(System.currentTimeMillis())).append("\r\n");
			buff.append(StringDecoder.decode(""));
			if (this.contentLength > 0){
				buff.append(StringDecoder.decode("")).append(this.contentLength).append("\r\n");
			}
		}

		// The trailing CRLF ends the header block. For example, with one header "X: 1" the result
		// is the status line, then "X: 1\r\n", then "\r\n".
		return statusLine + buff.toString() + "\r\n";
	}

}
