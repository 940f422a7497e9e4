/*
 * Implements HttpServletResponse in memory. Body bytes written through getOutputStream or
 * getWriter collect in a MockServletOutputStream, while status, content type, encoding, locale,
 * cookies and headers are kept in fields. getContentBytes builds a header block, then appends the
 * buffered body to it. The header block comes from the stored headers or, when none were stored,
 * from a generated default set. Header methods go through a JavaMail InternetHeaders object:
 * setHeader and setDateHeader replace earlier values, while the add methods append. reset and
 * resetBuffer swap in a new stream, so writers and streams obtained earlier keep writing to the
 * discarded one.
 */
package com.velronia.core.mock;

import com.velronia.archive.FileUtils;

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

import unnamed.ConstantStrings;

public class MockHttpServletResponse implements HttpServletResponse {

	private String characterEncoding;

	private Locale locale;

	/**
	 * Starts at SC_OK (200). setStatus and sendError overwrite it, and serializeHeaders places the
	 * number in the status line.
	 */
	private int status;

	/**
	 * Filled by addCookie and returned as this same list by getCookies. Cookies are not written
	 * into the serialized headers.
	 */
	private List<Cookie> cookies;

	/**
	 * -1 means unset. serializeHeaders writes a length line only when this is above zero and no
	 * header was stored.
	 */
	private int contentLength = -1;

	private String contentType = "text/html";

	/**
	* Servlet output stream at which the servlet or its subsystems write their output.
	*/
	MockServletOutputStream outputStream;

	// The stored header elements
	private InternetHeaders headers;

	/**
	 * 8192 / 2 is 4096. The value is only stored and reported back; no buffering in this class
	 * depends on it.
	 */
	private int bufferSize = 8192 / 2;

	/**
	* The MockHttpServletResponse constructor only initializes the internal data structures.
	*/
	public MockHttpServletResponse() {

		characterEncoding = "UTF-8";

		cookies = new ArrayList<Cookie>();

		locale = Locale.getDefault();

		status = HttpServletResponse.SC_OK;

		outputStream = new MockServletOutputStream();

		// Starts with no header lines, so serializeHeaders uses its default block until some
		// header is added.
		headers = new InternetHeaders();

	}

	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	private String formatDate(long dateTimeValueToSet) {
		// A new SimpleDateFormat on every call means no formatter instance is shared between
		// threads. Locale.US keeps day and month names independent of the JVM default locale.
		SimpleDateFormat sdf = new SimpleDateFormat(ConstantStrings.decode(""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(ConstantStrings.decode("")));
		// Boxing to Long lets DateFormat.format(Object) treat the number as epoch milliseconds.
		return sdf.format(Long.valueOf(dateTimeValueToSet));
	}



	/**
	 * Produces the status line, then the header lines, then the empty CRLF line that ends the
	 * header section.
	 */
	private String serializeHeaders() {
		String statusLine = ConstantStrings.decode("") +status+ConstantStrings.decode("");
		String headerLines = "";
		String temp;

		for (Enumeration<String> en = headers.getAllHeaderLines(); en.hasMoreElements(); ) {
			temp = (String) en.nextElement();
			// Each stored line is given its own CRLF terminator.
			headerLines += temp+"\r\n";
		}
		// Ensure that the at least the basic headers are present
		if (headerLines.length() == 0) {
			headerLines += "Content-Type: "
							+ getContentType()+ConstantStrings.decode("") + getCharacterEncoding()+"\r\n"
			+ConstantStrings.decode("")+ConstantStrings.decode("")
			+formatDate(System.currentTimeMillis()) + "\r\n"
			+ConstantStrings.decode("");
			// Only a positive length is written. The initial -1 and an explicit 0 both leave the
			// length line out.
			if (contentLength > 0) {
				headerLines += ConstantStrings.decode("")+contentLength+"\r\n";
			}
		}
		return statusLine + headerLines + "\r\n";
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#setIntHeader(java.lang.String, int)
	 */
	@Override
	public void setIntHeader(String name, int value) {
		headers.addHeader(name, value+"");
	}

	@Override
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#addIntHeader(java.lang.String, int)
	 */
	@Override
	public void addIntHeader(String name, int value) {
		headers.addHeader(name, value+"");
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#addDateHeader(java.lang.String, long)
	 */
	@Override
	public void addDateHeader(String name, long value) {
		// The millisecond value is stored as the text produced by formatDate.
		headers.addHeader(name, formatDate(value));
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(java.lang.String)
	 */
	@Override
	public String encodeRedirectUrl(String url) {
		return url;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#addHeader(java.lang.String, java.lang.String)
	 */
	@Override
	public void addHeader(String name, String value) {
		headers.addHeader(name, value);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#getWriter()
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		// Each call wraps the current stream in a new PrintWriter with its own buffer. Text
		// reaches the stream, and therefore getContentBytes, only after that writer is flushed or
		// closed.
		return new PrintWriter(outputStream);
	}

	@Override
	public void sendRedirect(String arg0) throws IOException {
		// Currently not implemented
	}


	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#reset()
	 */
	@Override
	public void reset() {
		// Only the body is discarded; status, headers, cookies and content type stay as they were.
		outputStream = new MockServletOutputStream();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#setHeader(java.lang.String, java.lang.String)
	 */
	@Override
	public void setHeader(String arg0, String arg1) {
		// InternetHeaders.setHeader replaces the first value of this name and removes any further
		// values with the same name.
		headers.setHeader(arg0, arg1);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#setStatus(int, java.lang.String)
	 */
	@Override
	public void setStatus(int sc, String sm) {
		// The message argument is ignored; only the code is kept.
		status = sc;
	}

	/**
	* Returns bytes including the headers
	*/
	public byte[] getContentBytes() {
		// String.getBytes encodes the header text with the platform default charset, regardless of
		// characterEncoding. The body bytes follow unchanged.
		return FileUtils.concat(serializeHeaders().getBytes(), outputStream.getContent());
	}

	@Override
	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
	 */
	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#flushBuffer()
	 */
	@Override
	public void flushBuffer() throws IOException {
		// Flushes only the byte stream. A PrintWriter from getWriter keeps its own buffer until
		// that writer is flushed.
		outputStream.flush();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#getContentType()
	 */
	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public Collection<String> getHeaderNames() {
		List<String> lst = new ArrayList<String>();
		// One name is added per stored header, so a name added twice appears twice in the list.
		for(Enumeration myEnum = headers.getAllHeaders();myEnum.hasMoreElements();){
			Header header = (Header)myEnum.nextElement();
			lst.add(header.getName());
		}
		return lst;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public boolean containsHeader(String name) {
		String header= headers.getHeader(name, ConstantStrings.decode(""));
		// Any stored value, even an empty one, counts as present; only a null from getHeader means
		// absent.
		if(header != null) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public String getHeader(String name) {
		return headers.getHeader(name, ConstantStrings.decode(""));
	}

	@Override
	public Collection<String> getHeaders(String name) {
		List<String> lst = new ArrayList<String>();
		for (Enumeration myEnum = headers.getAllHeaders();myEnum.hasMoreElements();){
			Header header = (Header)myEnum.nextElement();
			// Names match without regard to case. Only the values are collected, in the order they
			// were stored.
			if(header.getName().equalsIgnoreCase(name)){
				lst.add(header.getValue());
			}
		}
		return lst;
	}

	@Override
	public String encodeUrl(String arg0) {
		return arg0;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#encodeURL(java.lang.String)
	 */
	@Override
	public String encodeURL(String url) {
		return url;
	}

	@Override
	public void resetBuffer() {
		// Has the same effect as reset here: the body starts over in a new stream.
		outputStream = new MockServletOutputStream();
	}

	@Override
	public void sendError(int arg0) throws IOException {
		// Records the code only. The body is left as it is, and the message overload below ignores
		// its text.
		status = arg0;
	}

	@Override
	public void sendError(int arg0, String arg1) throws IOException {
		sendError(arg0);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#setDateHeader(java.lang.String, long)
	 */
	@Override
	public void setDateHeader(String name, long value) {
		// Replaces any existing values of this name with the formatted date.
		headers.setHeader(name, formatDate(value));
	}

	@Override
	public void setStatus(int arg0) {
		status = arg0;
	}

	/**
	* @return Returns the cookies.
	*/
	public List<Cookie> getCookies() {
		// Returns the internal list itself, so changes made through it affect this response.
		return cookies;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// Returns the current stream. After reset or resetBuffer this is a new object, and writes
		// to an earlier reference no longer reach getContentBytes.
		return outputStream;
	}

}
