package com.velronia.commons.util;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpParser;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.security.cert.X509Certificate;

import unnamed.StringDecoder;

/**
 * This class is a handy object wrapper for common HTTP response details
 */
public class HttpResponse {

	private String		url;
	private Header[]	headers;
	private int			statusCode;
	private String		error;
	private boolean		success;
	private boolean		fromCache;
	private String		encoding;
	private String		contentType;
	private String		contentLength;
	private String		contentDisposition;
	private String		path;
	private int			retries = 0;
	private boolean		sslVerified;
	private boolean     followRedirects;
	
	private List<String> cookies; 
	
	private String      finalUrl;
	
	private List<X509Certificate> certificateChain; 

	/**
	 * Creates an empty response
	 */
	public HttpResponse() {

		headers = null;
		cookies = new ArrayList<String>();
		statusCode = 0;
	}

	/**
	 * Retrieves the URL from which the content is downloaded
	 *
	 * @return The url of the content
	 */
	public String getUrl() {

		return url;
	}

	/**
	 * Retrieves the local path where the content is stored
	 *
	 * @return The local path where the content is stored
	 */
	public String getPath() {


		return path;
	}

	/**
	 * Adds the specified cookie to the list of cookies managed by this response
	 *
	 * @param cookie Cookie to add to the list
	 */
	public void addCookie(String cookie) {

		cookies.add(cookie);
	}

	/**
	 * Returns the content disposition
	 *
	 * @return The content disposition
	 */
	public String getContentDisposition() {

		return contentDisposition;
	}


	/**
	 * Sets the flag to follow HTTP redirect codes internally
	 *
	 * @param followRedirects True to follow HTTP redirect
	 */
	public void setFollowRedirects(boolean followRedirects) {

		this.followRedirects = followRedirects;
	}

	/**
	 * Whether the content type denotes text content.  A missing content type counts as text
	 *
	 * @return True if the content is text
	 */
	public boolean isTextContent() {

		if (contentType == null)
			return true;

		if (contentType.indexOf("text/html") >= 0 || contentType.indexOf("text/plain") >= 0 || contentType.indexOf(StringDecoder.decode("")) >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Retrieves the final URL from which the content is downloaded
	 *
	 * @return The final url of the content
	 */
	public String getFinalUrl() {

		return finalUrl;
	}

	/**
	 * Sets the from Cache flag
	 *
	 * @param fromCache True or False
	 */
	public void setFromCache(boolean fromCache) {

		this.fromCache = fromCache;
	}

	/**
	 * Strip the quotes and any other names from the value of the filename parameter
	 *
	 * @param value Filename parameter that was extracted from the "Content-Dispisition" header
	 * @return The clean filename
	 */
	String stripQuotes(String value) {

		// remove the quotes from the beginning
		if (value == null)
			return "";

		value = value.trim();

		StringBuffer stripped = new StringBuffer();
		boolean start = false;
		for (char ch : value.toCharArray()) {
			if (ch == '\'' || ch == '\"') {
				if (start)
					break;
				start = true;
			} else
				stripped.append(ch);
		}

		return stripped.toString();
	}

	/**
	 * Sets the HTTP status code
	 *
	 * @param statusCode HTTP Response Status Code
	 */
	public void setStatusCode(int statusCode) {

		this.statusCode = statusCode;
	}

	/**
	 * Whether the method call succeeded
	 *
	 * @return True if success else false
	 */
	public boolean isSuccess() {

		return success;
	}

	/**
	 * Parses the headers and extracts the content type, length and disposition
	 */
	public void loadHeaders() {
		
		try {
			if (headers == null)
				headers = HttpParser.parseHeaders(CommonUtil.toInputStream(url));
			contentType = getHeader("Content-Type");
			contentLength = getHeader("Content-Length");
			contentDisposition = getHeader("Content-Disposition");
		}catch (HttpException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	/**
	 * Whether the method call is error free
	 *
	 * @return True if success else false
	 */
	public boolean isErrorFree() {

		if (error == null)
			return true;
		else
			return false;
	}

	/**
	 * Retrieves the Cookies that are returned as the result of the response
	 *
	 * @return A list the Cookie strings
	 */
	public List<String> getCookies() {
		return cookies;
	}

	/**
	 * Retrieves the suggested file name from the filename parameter in the "Content-Disposition" header,
	 * or from the path if that header has none
	 *
	 * @return The suggested filename
	 */
	public String getFileName() {
		if (contentDisposition != null && contentDisposition.toLowerCase().indexOf("filename") >= 0) {
			try {
				ContentDisposition disposition = new ContentDisposition(contentDisposition);
				String name = disposition.getParameter("filename");
				if (name != null && !name.isEmpty())
					return name;
			} catch (ParseException e) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage());
			}
			
			// resort to manual parsing of the "Content-Disposition"
			int filePos = contentDisposition.toLowerCase().indexOf("filename");
			int posisEqual = contentDisposition.indexOf('=', filePos);
			if (posisEqual >= 0) {			
				return stripQuotes(contentDisposition.substring(posisEqual + 1));
			}
		}

		// get the name from the path
		if (path != null) {
			String[] p = CommonUtil.splitPath(path);
			return p[p.length -1];
		}
		else
			return "";
	}

	/**
	 * Retrieves the Encoding scheme of the content of the response
	 *
	 * @return The encoding of the content, e.g. UTF-8 or UTF-16
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Retrieves the content type
	 *
	 * @return The content type such as "text/html"
	 */
	public String getContentType() {

		return contentType;
	}

	/**
	 * Sets the content disposition header
	 */
	public void setContentDisposition(String contentDisposition) {

		this.contentDisposition = contentDisposition;
	}

	/**
	 * Parses a status line, e.g. HTTP/1.1 500 Connection refused.  This line is in the first line of the
	 * response.  It sets the statusCode and error instance attributes
	 *
	 * @param statusLine The string representation of the status line
	 */
	public void parseStatusLine(String statusLine) {

		int statusFrom;
		int statusTo;
		if (statusLine != null) {
			if (statusLine.length() < StringDecoder.decode("").length()) {
				error = new StringBuilder(StringDecoder.decode("")).append(statusLine).toString();
				return;
			}

			statusFrom = StringDecoder.decode("").length();
			statusTo = statusFrom + 3;
			try {
				statusCode = Integer.parseInt(statusLine.substring(statusFrom, statusTo));
			}
			catch(Exception e) {
				error = new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString();
				statusCode = -1;
			}
		}
		else
			error = new StringBuilder(StringDecoder.decode("")).append(statusLine).toString();
	}

	/**
	 * Sets the encoding of the content
	 *
	 * @param encoding The encoding scheme for the content such as UTF-8 or UTF-16
	 */
	public void setEncoding(String encoding) {

		this.encoding = encoding;
	}

	/**
	 * Sets the certificate chain associated with this response.
	 *
	 * @param certificateChain The list of certificates in the path
	 */
	public void setCertificateChain(List<X509Certificate> certificateChain) {

		this.certificateChain = certificateChain;
	}

	/**
	 * Retrieves the value of the specified header
	 *
	 * @param name Name of the header
	 * @return The value of the specified header
	 */
	public String getHeader(String name) {

		if (url == null)
			return null;

		if (headers == null)
			return null;

		// iterate through the headers and find the one with the given name
		for (Header h : headers)
			if (h.getName().equalsIgnoreCase(name))
				return h.getValue();

		return null;
	}

	/**
	 * Retrieves the length of the content
	 *
	 * @return The length of the content as String
	 */
	public String getContentLength() {

		return contentLength;
	}

	/**
	 * Sets the content type of the content
	 *
	 * @param contentType The content type
	 */
	public void setContentType(String contentType) {

		this.contentType = contentType;
	}

	/**
	 * Sets the local path where the content is stored
	 *
	 * @param path The local path where the content is stored
	 */
	public void setPath(String path) {

		this.path = path;
	}

	/**
	 * Sets a flag indicating whether this object represents a successful call
	 *
	 * @param success True or false
	 */
	public void setSuccess(boolean success) {

		this.success = success;
	}

	/**
	 * Retrieves the HTTP status code
	 *
	 * @return The status code such as 304
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Retrieves the number of retries required to get this response
	 *
	 * @return The number of retries used to fetch this response
	 */
	public int getRetries() {

		return retries;
	}

	/**
	 * Retrieves a descriptive error message if any error occurred
	 *
	 * @return A descriptive error message
	 */
	public String getError() {

		return error;
	}

	/**
	 * Sets the content length
	 *
	 * @param length The length of the content
	 */
	public void setContentLength(String length) {

		this.contentLength = length;
	}
	/**
	 * Sets the final URL from which the content is fetched
	 *
	 * @param finalUrl The final URL from which the content is fetched
	 */
	public void setFinalUrl(String finalUrl) {

		this.finalUrl = finalUrl;
	}

	/**
	 * Sets the URL from which the content is fetched
	 *
	 * @param url The URL of the resource
	 */
	public void setUrl(String url) {

		this.url = url;
		headers = null;
		
		// reload the headers
		loadHeaders();
	}

	/**
	 * Increments the retry count by one
	 */
	public void incrementRetries() {

		retries++;
	}

	/**
	 * Sets a flag whether the SSL of this web site verified or not
	 *
	 * @param sslVerified True of False
	 */
	public void setSslVerified(boolean sslVerified) {

		this.sslVerified = sslVerified;
	}

	/**
	 * Sets the number of retries used to fetch this page
	 *
	 * @param retries The number of retries used
	 */
	public void setRetries(int retries) {

		this.retries = retries;
	}

	/**
	 * Whether the content was retrieved from cache
	 *
	 * @return True if the content was retrieved from local cache
	 */
	public boolean isFromCache() {

		return fromCache;
	}

	/**
	 * Whether the SSL certificate of this web site verified
	 *
	 * @return True if the SSL certificate is verified
	 */
	public boolean isSslVerified() {

		return sslVerified;
	}

	/**
	 * Returns the name of the issuer of the SSL certificate
	 *
	 * @return The issuer of the SSL certificate
	 */
	public String getIssuerName() {

		if (certificateChain == null)
			return "";
		
		if (certificateChain.size()>0)
			return certificateChain.get(0).getIssuerDN().getName();
		else
			return "";
	}

	/**
	 * Sets the error
	 *
	 * @param error Error Message
	 */
	public void setError(String error) {

		this.error = error;
	}

	/**
	 * Retrieves the list of SSL certificate in the path 
	 *
	 * @return The list of SSL certificate in the path
	 */
	public List<X509Certificate> getCertificateChain() {

		return certificateChain;
	}

	/**
	 * Returns the formatted size of the content.  This method could return empty string if the 
	 * size is either zero or unknown.  the size is units such as KB, and MB if applicable
	 *
	 * @return The string representation of the size in proper unit such as KB, MB, or GB
	 */
	public String getFormattedContentLength() {

		long	size = CommonUtil.parseLongOrDefault(contentLength, 0);
		if (size == 0)
			return "";
		
		return CommonUtil.formatByteSize(size);
	}

	/**
	 * Returns a flag indicating whether we should or should not follow HTTP redirect codes (301, 302, etc)
	 *
	 * @return True if we were follow HTTP redirect codes internally
	 */
	public boolean isFollowRedirects() {

		return followRedirects;
	}
}
