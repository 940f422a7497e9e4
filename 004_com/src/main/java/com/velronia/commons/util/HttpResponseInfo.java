package com.velronia.commons.util;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpParser;
import org.apache.commons.httpclient.HttpException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.security.cert.X509Certificate;

import unnamed.StringDecoder;

/**
 * <p>
 * This class allows to encapsulate the details about an HTTP connection. For
 * example, when an <code>HttpResponse</code> is received from a web server, you
 * would want to know important things like the content type, character set,
 * content length etc. The properties on this object simply help the client
 * programmer to arrange the retrieved information in an easy manner. It also
 * has the ability to store a list of certificates for the URL being accessed.
 */
public class HttpResponseInfo {

	private List<X509Certificate >certificates;
	private boolean secure;
	private String contentType;
	private String charset;
	private String contentLength;
	private String contentDisposition;
	private String errorMessage;
	private String url;
	private int statusCode;
	private int redirectCount=0;
	private String location;
	private boolean fromCache;
	private String filePath;
	private Header[] headers=null;
	private List<String> messages=new ArrayList<String>();

	private boolean chunked;
	private boolean complete;
	/**
	 * Determines if no error message has been set
	 *
	 * @return
	 */
	public boolean hasNoError(){
		if(errorMessage == null){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Parses the status line to obtain the status code. Upon success, the
	 * status code is set to the value extracted from the status line. <br><br>
	 * If the status line is missing or too short, <code>errorMessage</code>
	 * property is set from the status line itself. If the status code cannot be
	 * parsed, <code>errorMessage</code> is set from the exception message and the
	 * status code would be -1.
	 *
	 * @param statusLine
	 */
	public void parseStatusLine(String statusLine){
		if (statusLine == null || statusLine.length() < StringDecoder.decode("").length()) {
			errorMessage = StringDecoder.decode("")+statusLine;
			return ;
		}

		int startStatusCode = StringDecoder.decode("").length();
		int endStatusCode = startStatusCode + 3;

		try{
			statusCode = Integer.parseInt(statusLine.substring(startStatusCode, endStatusCode));
		}catch(Exception e){
			this.errorMessage=StringDecoder.decode("")+e.getMessage();
			statusCode  = -1;
		}
	}

	/**
	 * Sets the error message
	 * @param message
	 */
	public void setErrorMessage(String message){
		errorMessage=message;
	}

	/**
	 * Returns the error message, or null if no error message has been set
	 * @return
	 */
	public String getErrorMessage(){
		return errorMessage;
	}

	/**
	 * Whether a body follows the headers: not for a 1xx, 204 or 304 answer, nor when the content length is zero.
	 */
	public boolean hasBody(){
		if (statusCode == 204 || statusCode == 304 || (statusCode >= 100 && statusCode < 200)) {
			return false;
		}
		return !"0".equals(contentLength == null ? null : contentLength.trim());
	}

	/**
	 * Gets the HTTP status code associated with this response
	 * @return
	 */
	public int getStatusCode(){
		return statusCode;
	}

	/**
	 * Sets the status code associated with this response
	 * @param statusCode
	 */
	public void setStatusCode(int statusCode){
		this.statusCode=statusCode;
	}

	/**
	 * Gets the redirect count associated with the receiving of this response
	 * @return
	 */
	public int getRedirectCount(){
		return redirectCount;
	}

	public void incrementRedirectCount(){
		redirectCount++;
	}

	/**
	 * Sets the redirect count.
	 * @param value
	 */
	public void setRedirectCount(int value){
		redirectCount=value;
	}

	/**
	 * Gets the character set
	 * @return
	 */
	public String getCharset(){
		return charset;
	}

	/**
	 * Sets the character set.
	 * @param value
	 */
	public void setCharset(String value){
		charset=value;
	}

	/**
	 * Gets the content type
	 * @return
	 */
	public String getContentType(){
		return contentType;
	}

	/**
	 * Gets the redirect location found in the Location header
	 * @return
	 */
	public String getLocation(){
		return location;
	}

	/**
	 * Removes the quotes from the trimmed value, stopping at the closing quote
	 * @return
	 */
	String stripQuotes(String str){
		if(str==null){
			return "";
		}
		str=str.trim();
		StringBuffer o=new StringBuffer();
		char[] carr=str.toCharArray();
		char c;
		boolean encountered=false;
		for(char element : carr){
			c=element;
			if(c=='\"' || c=='\''){
				if(encountered==true){
					return o.toString();
				}
				encountered=true;
			}else{
				o.append(c);
			}
		}

		return o.toString();
	}

	/**
	 * Gets the file name from the content disposition. If content disposition is not specified,
	 * it falls back on file name from the path
	 * @return
	 */
	public String getFileName(){
		if(contentDisposition != null && contentDisposition.toLowerCase().indexOf("filename")>=0){
			try {

				ContentDisposition cd = new ContentDisposition(contentDisposition);
				String fileName = cd.getParameter("filename");
				if(fileName != null && !fileName.isEmpty())
				{
					return fileName;
				}

			} catch (ParseException e) {
				LoggingFW.log(10000,this,StringDecoder.decode("")+e.getMessage());
			}

			// Fall back to reading the filename parameter manually
			int i=contentDisposition.toLowerCase().indexOf("filename");
			int eq=contentDisposition.indexOf('=',i);
			if(eq>=0){
				return stripQuotes(contentDisposition.substring(eq+1));
			}
		}

		if(filePath != null){
			String arr[]=TGlob.getFileComponents(filePath);
			return arr[arr.length-1];
		}

		return "";
	}

	/**
	 * Gets the formatted file size
	 * @return
	 */
	public String getFormattedSize(){
		long l=TGlob.strToLong(contentLength, 0);
		if(l==0){
			return "";
		}else{
			return TGlob.formatFileSize(l)+StringDecoder.decode("")+TGlob.formatNumber(l)+"";
		}
	}

	/**
	 * Gets the content length
	 * @return
	 */
	public String getContentLength(){
		return contentLength;
	}

	/**
	 * Gets the value of the specified header
	 * @param value
	 * @return
	 */
	public String getHeader(String value){
		if(url == null ) {
			return null;
		}else if(headers==null){
			return null;
		}else{
			for(Header h : headers){
				if(h.getName().equalsIgnoreCase(value)){
					return h.getValue();
				}
			}
		}

		return null;
	}

	/**
	 * Gets the issuer name of the first certificate found
	 * @return
	 */
	public String getIssuerName(){
		if(certificates == null) {
			return "";
		}
		if(certificates.size()>0){
			return certificates.get(0).getIssuerDN().getName();
		}else{
			return "";
		}
	}

	/**
	 * Sets the filename used to store this data
	 * @param value
	 */
	public void setFilePath(String value){
		filePath=value;
	}

	/**
	 * Gets the filename used to store this data
	 * @return
	 */
	public String getFilePath(){
		return filePath;
	}

	public void setChunked(boolean flag){
		chunked = flag;
	}

	/**
	 * Determines if the data was chunked
	 * @return
	 */
	public boolean isChunked(){
		return chunked;
	}

	/**
	 * Sets the flag
	 * @param flag
	 */
	public void setComplete(boolean flag){
		complete = flag;
	}

	/**
	 * Gets the flag
	 * @return
	 */
	public boolean isComplete(){
		return complete;
	}

	/**
	 * Sets the flag, which indicates whether the response was returned from a cache.
	 * @param flag
	 */
	public void setFromCache(boolean flag){
		fromCache = flag;
	}

	/**
	 * Gets the flag, which indicates whether the response was returned from a cache.
	 * @return
	 */
	public boolean isFromCache(){
		return fromCache;
	}

	public void setSecure(boolean val){
		secure=val;
	}

	public boolean isSecure(){
		return secure;
	}

	public void setContentLength(String val){
		contentLength=val;
	}

	public void setContentType(String value){
		contentType=value;
	}

	public void setCertificates(List<X509Certificate > val){
		certificates=val;
	}

	public List<X509Certificate > getCertificates(){
		return certificates;
	}
	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}
	public String getContentDisposition() {
		return contentDisposition;
	}

	/**
	 * Parses the headers from the stored text and loads the content type,
	 * content length and content disposition from them
	 */
	public void loadHeaders(){
		try {
			if(headers==null){
				headers = HttpParser.parseHeaders(TGlob.strToInputStream(url), "US-ASCII");
			}
			contentType = getHeader("Content-Type");
			contentLength = getHeader("Content-Length");
			contentDisposition = getHeader("Content-Disposition");
		} catch (HttpException e) {
			LoggingFW.log(40000,this,StringDecoder.decode("")+e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000,this,StringDecoder.decode("")+e.getMessage());
		}
	}

	public void setLocation(String value){
		location=value;
	}

	public void setUrl(String value){
		url=value;
		headers=null;
		loadHeaders();
	}

	public String getUrl(){
		return url;
	}

	public void addMessage(String value){
		messages.add(value);
	}

	public List<String> getMessages(){
		return messages;
	}

	public boolean isTextContent(){
		if(contentType == null){
			// a missing content type is treated as text
			return true;
		}

		if(contentType.indexOf("text/html")<0 && contentType.indexOf("text/plain")<0 && contentType.indexOf(StringDecoder.decode(""))<0){
			return false;
		}else {
			return true;
		}
	}
}
