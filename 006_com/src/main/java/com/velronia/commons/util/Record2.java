package com.velronia.commons.util;

import com.velronia.commons.net.httpclient.Header;
import com.velronia.commons.net.httpclient.HttpException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.security.cert.X509Certificate;

public class Record2 {

	public void incrementRetryCount() {
		retryCount++;
	}

	/**
	 * Status indicating the record has been completed.
	 */
	private boolean done;

	/**
	 * In case of errors, keep a count of the retries.
	 */
	private int retryCount=0;
	
	/**
	 * Gets if the record has been completed. 
	 * @return 
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * Return a list of certificates associated with this entry
	 */
	private List<X509Certificate> certificates;
	/**
	 * MIME type if the resource
	 */
	private String contentType;
	/**
	 * Source URL
	 */
	private String url;
	/**
	 * Result URL. Destination URL if the URL points to a redirector. 
	 */
	private String redirectUrl;
	/**
	 * Status code
	 */
	private int statusCode;
	/**
	 * Was the resolution successful or did it fail
	 */
	private boolean valid;
	/**
	 * Any errors listed during execution of the request
	 */
	private String errorMessage;
	/**
	 * A list of all redirections. Useful for discovering or confirming that the original bookmark is reachable
	 */
	private List<String> history; 
	/**
	 * Headers extracted from the response
	 */
	
	private Header[] headers = null;
	
	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String value) {
		this.sourceUrl = value;
		headers = null;
		fetch();
	}

	/**
	 * Value of the Content-Disposition header
	 */
	private String contentDisposition;
	/**
	 * Last modified date
	 */
	private String lastModified;
	/**
	 * Content length, 0 means unknown.
	 */
	private String contentLength;
	/**
	 * Tells whether this document is non plain text, such as binary image or such
	 */
	private boolean binary;
	
	/**
	 * Source URL 
	 */
	private String sourceUrl;

	/**
	 * Whether this record was redirected. 
	 */
	private boolean redirected;

	
	/**
	 * Checks to see if the content type is one that is associated with plain text. This is useful in deciding if we want to try to extract
	 * URLs from this page. 
	 * @return
	 */
	public boolean isTextContentType() {
		if(contentType == null)
			return true;
		
		if(contentType.indexOf("text/html") >= 0 
				|| contentType.indexOf("text/plain") >= 0
				|| contentType.indexOf(unnamed.I.d("")) >= 0) 
			return true;
		return false;
	}

	/**
	 * Initialize with default values.
	 */
	public Record2() {
		this.history = new ArrayList<String>();
		statusCode = 0;
	}
	/**
	 * Gets whether no error has been recorded for this entry.
	 * @return
	 */
	public boolean hasNoError() {
		return errorMessage == null ? true : false;
	}
	/** 
	 * 
	 * Parses the status line, it is usually of the order "HTTP/1.1 200 OK" or "HTTP/1.1 404 Not Found". <br>
	 * @param statusLine
	 */
	public void parseStatusLine( String statusLine) {
		if(statusLine==null || statusLine.length() < unnamed.I.d("").length()) {
			this.errorMessage = unnamed.I.d("")+statusLine;
			return;
		}
		int startIndex = unnamed.I.d("").length();
		try {
			String d = statusLine.substring(startIndex, startIndex+3);
			this.statusCode = Integer.parseInt(d);
		} catch( Exception e) {
			this.errorMessage = unnamed.I.d("") + e.getMessage();
			this.statusCode = -1;
		}
	}
	/**
	 * Gets the statusCode returned during the parse of this particular record
	 * @return
	 */
	public int getStatusCode() {
		return statusCode;
	}
	/**
	 * Get a list of URLs through the chain of navigations 
	 */
	public List<String> getHistory() {
		return this.history;
	}
	/**
	 * Gets the URL the resource redirected to
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}
	public void setDone(boolean value) {
		this.done = value;
	}
	/**
	 * Set the MIME type
	 * @param aContentType
	 */
	public void setContentType(String aContentType) {
		this.contentType = aContentType;
	}

	public void setContentLength(String value) {
		this.contentLength = value;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Set the last modified date
	 * @param aLastModified
	 */
	public void setLastModified(String aLastModified) {
		this.lastModified = aLastModified;
	}
	
	/**
	 * Set the document URL 
	 * @param aUrl
	 */
	public void setUrl(String aUrl) {
		this.url = aUrl;
	}

	public String getContentLength() {
		return contentLength;
	}

	/**
	 * Gets whether this entry is valid 
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Return the content length and suffix it with KB .. MB 
	 * @return
	 */
	public String getContentLengthText() {
		long length = IoUtil.parseLong(contentLength, 0);
		if( length==0)	return "";
		return "" +IoUtil.toKilobytes(length)+ unnamed.I.d("") + IoUtil.toMegabytes(length) + unnamed.I.d("");
	}

	/**
	 * Given a file name or a URL, try to figure out what filename we can associate this file with
	 * @return
	 */
	public String getFileName() {
		// Case 1. content disposition corresponds to filename !
		if( contentDisposition != null && contentDisposition.toLowerCase().indexOf("filename") >= 0) {
            try {
                ContentDisposition fileName = new ContentDisposition(contentDisposition);
                String filename = 	fileName.getParameter("filename");
                if(filename != null && !filename.isEmpty()) return filename;
            } catch (ParseException e) {
            	LoggingFW.log(10000, this, unnamed.I.d("")+e.getMessage());
            }
			String entry = contentDisposition;
			
			// Strip possible leading filename= or name=
            int index1 = entry.toLowerCase().indexOf("filename");
            index1 = entry.indexOf('=', index1);
            if(index1 >= 0) {
				// Now strip out quotes
				return stripQuotes(entry.substring(index1+1));
			}
		}
		// if Case 1 fails, try to get off the URL as the content disposition does not tell us
		
		if(url != null) {
			String[] entry2 = IoUtil.splitPath(url);
			// Return the last token 
			return entry2[entry2.length-1];
		}
		return "";
	}
	
	/**
	 * Drops quote characters from the trimmed string and stops at the second quote encountered
	 * @param aString
	 * @return
	 */
	String stripQuotes( String aString) {
		if(aString == null)
			return "";
		aString = aString.trim();
		StringBuffer sb = new StringBuffer();
	
		boolean quoteEncountered = false;
		for(char ch : aString.toCharArray()) {
			if( ch == '"' || ch == '\'') {
				if(quoteEncountered) // Closing quote
					break;
				// Set switch
				quoteEncountered = true;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String value) {
		this.errorMessage = value;
	}

	public void setRetryCount(int value) {
		retryCount=value;
	}

	
	public void setStatusCode(int value) {
		statusCode=value;		
	}

	public String getContentType() {
		return contentType;
	}

	public boolean isBinary() {
		return binary;
	}

	public void setRedirected(boolean value) {
		this.redirected=value;
	}

	public String getUrl() {
		return url;
	}

	public String getHeader( String aName) {
		if(sourceUrl == null)
			return null;
		if(headers == null)
			return null;
		for(Header header : headers) {
			if(header.getName().equalsIgnoreCase(aName))
				return header.getValue();
		}		
		return null;
	}

	public void setBinary(boolean b) {
		this.binary=b;		
	}

	public void setValid(boolean status) {
		this.valid = status;
	}

	/**
	 * Add the URL passed to this method to the history of URLs handled during this request
	 * @param aRedirectedUrl
	 */
	public void addHistory( String aRedirectedUrl) {
		this.history.add(aRedirectedUrl);
	}

	public void setContentDisposition(String value) {
		this.contentDisposition = value;
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<X509Certificate> value) {
		this.certificates = value;
	}

	public boolean isRedirected() {
		return redirected;
	}

	public String getLastModified() {
		return lastModified;
	}

	// Get the issuer name of the first certificate of this page. 
	public String getIssuerName() {
		if(certificates == null)
			return "";
		if(certificates.size() > 0) {
			return certificates.get(0).getIssuerDN().getName();
		}
		return "";
	}
	
	public void setRedirectUrl(String value) {
		this.redirectUrl = value;
	}
	
	/**
	 * Parse the headers and read the content type, content length and content disposition headers
	 */
	public void fetch() {
		try {
			if(headers == null)
				headers = com.velronia.commons.net.httpclient.Q.c(IoUtil.toInputStream(this.sourceUrl));
			this.contentType = getHeader( "Content-Type");
			this.contentLength = getHeader( "Content-Length");
			this.contentDisposition = getHeader( "Content-Disposition");
		} catch (HttpException e) {
			LoggingFW.log( 40000, this, unnamed.I.d("")+e.getMessage());
		} catch (IOException e) {
			LoggingFW.log( 40000, this, unnamed.I.d("")+e.getMessage());
		}
	}

	public String getContentDisposition() {
		return contentDisposition;
	}
	
}
