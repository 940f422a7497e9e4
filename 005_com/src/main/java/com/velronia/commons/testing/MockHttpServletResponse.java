/*
 * Stands in for a servlet response in tests. Status, content type, encoding, locale and cookies
 * are kept in plain fields, headers go into an InternetHeaders store, and body bytes go into a
 * CaptureServletOutputStream. getResponseBytes joins a header block, built from the status and
 * those headers, with the captured body, so a test can inspect the response as raw bytes.
 */
package com.velronia.commons.testing;

import com.velronia.commons.util.CommonUtil;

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

public class MockHttpServletResponse implements HttpServletResponse {

	private Locale locale;
	private int status;
	private String characterEncoding;
	private List<Cookie> cookies;
	/**
	 * Only stored and returned by getBufferSize; no write path reads it.
	 */
	private int bufferSize = 4096;
	private String contentType;
	/**
	 * Starts at -1 from the constructor, meaning no length was set.
	 */
	private int contentLength;
	private InternetHeaders headers;
	/**
	 * Replaced rather than cleared by reset and resetBuffer, so a stream obtained earlier from
	 * getOutputStream no longer feeds what getResponseBytes returns.
	 */
	CaptureServletOutputStream outputStream;

	@Override
	public void addCookie(Cookie cookie) {
		// Cookies are only collected for getCookies; buildHeaderBlock does not turn them into
		// header lines.
		cookies.add(cookie);
	}

	@Override
	public void resetBuffer() {
		// Discards the body by swapping in a new capture stream, while status, headers and cookies
		// stay as they were.
		this.outputStream = new CaptureServletOutputStream();
	}

	@Override
	public void setCharacterEncoding(String encoding) {
		this.characterEncoding = encoding;
	}

	public byte[] getResponseBytes() {
		// Header text is encoded with the platform default charset by String.getBytes and placed
		// before the body bytes.
		String headers = buildHeaderBlock();
		return CommonUtil.concat(headers.getBytes(), outputStream.toByteArray());
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		sendError(sc);
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void setIntHeader(String name, int value) {
		this.headers.addHeader(name, value+"");
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	@Override
	public void sendRedirect(String location) throws IOException {
	}

	@Override
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	public List<Cookie> getCookies() {
		return cookies;
	}

	@Override
	public String encodeUrl(String url) {
		return url;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	@Override
	public String encodeURL(String url) {
		return url;
	}

	@Override
	public String getHeader(String name) {
		// InternetHeaders joins all values of this name with the given delimiter, and returns null
		// when the name is absent.
		return headers.getHeader(name, unnamed.F.c(""));
	}

	@Override
	public void setBufferSize(int size) {
		bufferSize = size;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String encodeRedirectUrl(String url) {
		return url;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// Each call wraps the same capture stream in a new PrintWriter, which buffers internally,
		// so text reaches the captured bytes only after that writer is flushed or closed.
		return new PrintWriter(outputStream);
	}

	@Override
	public void sendError(int sc) throws IOException {
		// Only the status is recorded, and sendError(sc, msg) delegates here, so its message is
		// dropped.
		status = sc;
	}

	@Override
	public void setStatus(int sc) {
		status = sc;
	}

	@Override
	public boolean containsHeader(String name) {
		// The delimiter only affects how values are joined, so any non-null result means at least
		// one header of that name exists, matched case-insensitively.
		if(headers.getHeader(name, " ") != null) {
			return true;
		}
		return false;
	}

	@Override
	public Collection<String> getHeaderNames() {
		// A name is listed once per stored value, so a header added twice appears twice.
		Enumeration<Header> e = headers.getAllHeaders();
		List<String> list = new ArrayList<String>();
		while (e.hasMoreElements()) {
			list.add(e.nextElement().getName());
		}
		return list;
	}

	@Override
	public void setDateHeader(String name, long date) {
		// setHeader replaces earlier values of the name, while addDateHeader appends another
		// value.
		headers.setHeader(name, formatDate(date));
	}

	@Override
	public void setStatus(int sc, String sm) {
		status = sc;
	}

	@Override
	public void addIntHeader(String name, int value) {
		headers.addHeader(name, value+"");
	}

	/**
	 * Defaults are status 200, empty content type and encoding, the JVM default locale, and an
	 * empty cookie list, header store and capture stream, so getters work before any setter runs.
	 */
	public MockHttpServletResponse() {
		characterEncoding = "";
		contentLength = -1;
		cookies = new ArrayList<Cookie>();
		contentType = "";
		locale = Locale.getDefault();
		status = 200;
		outputStream = new CaptureServletOutputStream();
		headers = new InternetHeaders();
	}

	@Override
	public void reset() {
		// Behaves like resetBuffer: only the body is dropped.
		outputStream = new CaptureServletOutputStream();
	}

	@Override
	public void addHeader(String name, String value) {
		headers.addHeader(name, value);
	}

	@Override
	public void setHeader(String name, String value) {
		headers.setHeader(name, value);
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		Enumeration<Header> e = headers.getAllHeaders();
		List<String> list = new ArrayList<String>();
		while (e.hasMoreElements()) {
			Header h = e.nextElement();
			// Matched case-insensitively, and each matching value is returned in stored order.
			if(h.getName().equalsIgnoreCase(name)) {
				list.add(h.getValue());
			}
		}
		return list;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	private String formatDate(long date) {
		// A new formatter is built on every call, since SimpleDateFormat instances are not
		// thread-safe; Locale.US fixes month and day names whatever the default locale is.
		SimpleDateFormat sdf = new SimpleDateFormat(unnamed.F.c(""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(unnamed.F.c("")));
		return sdf.format(date);
	}

	@Override
	public void flushBuffer() throws IOException {
		// Flushes only the capture stream, so text still held inside a PrintWriter from getWriter
		// stays there.
		outputStream.flush();
	}

	@Override
	public void addDateHeader(String name, long date) {
		headers.addHeader(name, formatDate(date));
	}

	private String buildHeaderBlock() {
		// The status line comes first in the returned block, ahead of any header lines.
		String st = unnamed.F.c("") + status + unnamed.F.c("");
		String hh = "\r\n";

		StringBuffer buff = new StringBuffer();
		Enumeration<String> e = headers.getAllHeaderLines();
		while(e.hasMoreElements()) {
			// Each stored header line is followed by CRLF.
			buff.append(e.nextElement()).append(hh);
		}

		if(buff.length() == 0) {
			// If we have nothing in the buffer that means addHeader was not invoked or setHeader or addDateHeader.
			buff.append(getContentType() + unnamed.F.c("")).append(getCharacterEncoding()).append(hh);
			buff.append(unnamed.F.c("")).append(unnamed.F.c("")).append(formatDate(System.currentTimeMillis())).append(hh);
			buff.append(unnamed.F.c(""));
			// Only a positive length is written, so both the -1 default and an explicit 0 leave
			// the length line out.
			if(contentLength > 0) {
				buff.append(unnamed.F.c("")).append(contentLength).append(hh);
			}
		}
		// The trailing CRLF forms the blank line that, in getResponseBytes, separates the headers
		// from the body.
		return st + buff.toString() + hh;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}
}
