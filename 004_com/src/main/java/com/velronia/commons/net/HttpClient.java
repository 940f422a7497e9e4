package com.velronia.commons.net;

import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple http client. 
 */
public class HttpClient {
	public static final String USER_AGENT_PROPERTY = "velronia.http.user.agent";
	public final static int    BODY_BINARY  = 1;
	public final static int    MODE_FORM    = 2;   
	public final static int    MODE_GET     = 3;


	private int     lastResponseCode;
	private String  cookie;
	private Map<String,String> requestHeaders = new Hashtable<String,String>();

	/**
	 * Instantiates a new http client.
	 */
	public HttpClient() {
	}


	/**
	 * Instantiates a new http client.
	 * 
	 * @param cookieHeader the cookie header value, e.g. SESSIONID=abkdjiiekkk1222
	 */
	public HttpClient(String cookieHeader) {
		this.cookie = cookieHeader;
	}


	/**
	 * Store the cookie received from the server.
	 *
	 * @param response the HTTP response
	 */
	private void updateCookie(Response response) {
		String cook = getAttachmentFileName(response.getConnection());
		
		if (cook != null) {
			this.cookie = cook;
		}
	}


	/**
	 * Hook for subclasses to rewrite the request URL.
	 *
	 * @param url the url suffix
	 * @return the url
	 */
	protected String resolveUrl(String url) {
		return url;
	}


	/**
	 * Extracts a value from the HTTP response header 
	 * @param conn the HTTP Connection from which the value is to be extracted. 
	 * @return the extracted value or null if not present. 
	 */
	public static String getAttachmentFileName(HttpURLConnection conn) {
		String header = conn.getHeaderField(unnamed.h.k(""));
		if (header == null || header.length() == 0) {
			return null;
		}
		String fileName = RegexUtil.findFirstText(header, unnamed.h.k(""));
		if (fileName == null || fileName.length() <= 0) {
			return null;
		}
		return fileName;
	}


	/**
	 * Returns value of proxy user to be used, read from a system property. 
	 * @return the proxy user
	 */
	protected String getProxyUser() {
		return System.getProperty(unnamed.h.k(""), "");
	}


	/**
	 * Returns value of proxy password to be used, read from a system property. 
	 * @return the proxy password
	 */
	protected String getProxyPassword() {
		return System.getProperty(unnamed.h.k(""), "");
	}


	/**
	 * Returns value of proxy host to be used, read from a system property. 
	 * @return the proxy host
	 */
	protected String getProxyHost() {
		return System.getProperty(unnamed.h.k(""), "");
	}


	/**
	 * Download the requested file.
	 * @param file to the download file 
	 * @param urlString URL to the download file 
	 * @return true if succeeded or false if failed.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public boolean downloadFile(File file, String urlString) throws IOException {
		return downloadWithListener(file, urlString, null);
	}


	/** 
	 * Download a file, with resume on partial download feature. 
	 * @param file to the download file 
	 * @param urlString URL to the download file 
	 * @param progressListener progress listener
	 * @param resumeOnPartialDownoad when true, then the method will attempt to resume an interrupted download. 
	 * @return true if succeeded or false if failed.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public boolean downloadFollowRedirects(File file, String urlString, ProgressListener progressListener, boolean resumeOnPartialDownoad) throws IOException {
		Response response          = openStream(urlString, true);
		int      MAX_NBR_REDIRECTS = 10;
		int      nRedirects        = 0;
		
		while (nRedirects < MAX_NBR_REDIRECTS && 
				(response.connection.getResponseCode() == 301 || 
				 response.connection.getResponseCode() == 302 ||
				 response.connection.getResponseCode() == 307)) {
			String redirectUrl = response.connection.getHeaderField(unnamed.h.k(""));
			nRedirects++;
			response = openStream(redirectUrl, true);
		}
		return writeResponse(file, response, progressListener, resumeOnPartialDownoad);
	}


	/**
	 * Download with listener. Supports progress reporting on listener interface
	 *
	 * @param file to the download file 
	 * @param urlString URL to the download file
	 * @param progressListener the progress listener
	 * @return true if succeeded or false if failed.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public boolean downloadWithListener(File file, String urlString, ProgressListener progressListener) throws IOException {
		return downloadFollowRedirects(file, urlString, progressListener, false);
	}


	/** 
	 * Stores the response in the file.  
	 * @param file the file to the download file 
	 * @param response the response received from the server 
	 * @param progressListener progress listener
	 * @param resumeOnPartialDownoad when true, then the method will attempt to resume an interrupted download. 
	 * @return true if succeeded or false if failed.
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws NumberFormatException thrown when response size from the server cannot be determined. 
	 */
	public boolean writeResponse(File file, Response response, ProgressListener progressListener, boolean resumeOnPartialDownoad) throws NumberFormatException, IOException {
		if (response.connection.getResponseCode() < 200 || response.connection.getResponseCode() >= 300) {
			return false;
		}

		// try to parse the server response to determine download size, if applicable. 
		String contentSize = response.connection.getHeaderField(unnamed.h.k(""));
		long fileSize      = response.connection.getContentLength();
		if (contentSize != null && TGlob.isValidLong(contentSize)) {
			fileSize = Long.parseLong(contentSize);
		}
		FileOutputStream out = new FileOutputStream(file, resumeOnPartialDownoad);
		BufferedOutputStream bos = new BufferedOutputStream(out);
		long writtenBytes = 0;
		if (resumeOnPartialDownoad) {
			writtenBytes = file.length();
		}
		int  nbrChunks = 0;
		try {
			byte[] buf  = new byte[4096];					// read in chunks of 4096 bytes
			int    rrs  = 0;   // raw read size
			while ((rrs = response.input.read(buf)) != -1) {
				writtenBytes += rrs;
				bos.write(buf, 0, rrs);
				if (progressListener != null && !progressListener.onProgress(fileSize, writtenBytes, rrs))  {
					break; 
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			LoggingFW.log(10000, this, unnamed.h.k("")+writtenBytes);
			bos.flush();
			bos.close();
			out.close();
		}
        return (fileSize <= 0) ? true : (fileSize == writtenBytes);                // an unknown or zero size counts as complete.
	}


	/**
	 * Fetches the headers of the URL, without returning the body. 
	 *
	 * @param urlString the URL to fetch the headers from.
	 * @return the headers map
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Map<String, List<String>> getHeaders(String urlString) throws IOException {
		HttpURLConnection conn = openConnection2(urlString, MODE_GET);
		Map<String, List<String>> headers = conn.getHeaderFields(); 
		Map<String, List<String>> ret     = new HashMap<String, List<String>>();
		List<String>     ret2   = new ArrayList<String>();
		ret2.add(conn.getResponseCode()+"");
		ret.put(unnamed.h.k(""), ret2);
		ret.putAll(headers); 
		conn.disconnect();
		return ret;
	}


	/**
	 * Fetch text or HTML from the specified location. 
	 * @param urlString the URL to fetch the data
	 * @return the text fetched from the URL
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public String fetchText(String urlString) throws IOException {
		return fetchTextWithTimeout(urlString, 7200000);	// 2 hours
	}


	/**
	 * Fetch text or HTML from the specified location. 
	 * @param urlString the URL to fetch the data
	 * @param timeoutInMillis the read timeout 
	 * @return the text fetched from the URL
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public String fetchTextWithTimeout(String urlString, int timeoutInMillis) throws IOException {
		Response     rep = openStreamWithTimeout(urlString, true, timeoutInMillis);
		StringBuffer sb  = new StringBuffer(4096);
		BufferedReader br = new BufferedReader(new InputStreamReader(rep.getInputStream()));
		String       line;
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\r\n");
		}
		rep.getInputStream().close();
		br.close();
		return sb.toString();
	}


	/**
	 * Fetch text or HTML from the specified location. 
	 * @param urlString the URL to fetch the data
	 * @param charset charset of the url. 
	 * @return the text fetched from the URL
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public String fetchWithCharset(String urlString, Charset charset) throws IOException {
		Response     rep = openStream(urlString, true);
		StringBuffer sb  = new StringBuffer(4096);
		BufferedReader br = new BufferedReader(new InputStreamReader(rep.getInputStream(), charset));
		String       line;
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\r\n");
		}
		rep.getInputStream().close();
		br.close();
		return sb.toString();
	}


	/**
	 * Fetch binary data from the specified location. 
	 * @param urlString the URL to fetch the data
	 * @return the bytes fetched from the URL
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public byte[] fetchBytes(String urlString) throws IOException {
		URL url = new URL(urlString);
		if (url.getProtocol().equalsIgnoreCase(unnamed.h.k(""))) {
			return TGlob.inputStreamToBytes(url.openStream());
		}
		Response     rep = openStream(urlString, true);
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int    nbRead;
		while ((nbRead = rep.getInputStream().read(b, 0, 1024)) != -1) {
			bo.write(b, 0, nbRead);
		}
		rep.close2();
		return bo.toByteArray();
	}


	
	/**
	 * Post a form to the server or prepare the streams for content upload. 
	 * And return a response object containing stream handles. 
	 * This allows for an ability to upload larger files, rather than just form values. 
	 * 
	 * @param urlString the URL to open the connection to 
	 * @param params the request parameters
	 * @param timeoutInMillis the timeout in millis
	 * @return the response object containing the stream handles
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Response openPost(String urlString, Map<String, String> params, int timeoutInMillis) throws IOException {
		HttpURLConnection urlConnection = openConnection2(urlString, MODE_FORM);
		
		if (timeoutInMillis > 0) {
			urlConnection.setReadTimeout(timeoutInMillis);
		}
		OutputStreamWriter os = writeForm(urlConnection, params);
		
		Response rep  = new Response();
		int resp = urlConnection.getResponseCode();
		if (resp >= 400) {
			LoggingFW.log(30000, this, unnamed.h.k("") + urlString + unnamed.h.k("") + resp);				
		}
		rep.connection   = urlConnection;
		rep.responseCode = urlConnection.getResponseCode(); 
		lastResponseCode = rep.responseCode;
		rep.input        = urlConnection.getInputStream();
		rep.writer       = os;
		return rep;
	}


	/**
	 * Posts a form and keeps the cookie
	 * 	
	 * @param urlString the URL to open the connection to 
	 * @param postParams parameters to be posted
	 * @return the response string from the server
	 * @throws IOException Signals that an I/O exception has occurred.
	 */	
	public String postForm(String urlString, Map<String,String> postParams) throws IOException {
		return postText(urlString, postParams, null);
	}


	/**
	 * Posts a form and keeps the cookie
	 * @param urlString the URL to open the connection to 
	 * @param params the request parameters
	 * @param charSet the character set for the response
	 * @return the response string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */	
	public String postText(String urlString, Map<String, String> params, String charSet) throws IOException {
		return postTextEncoded(urlString, params, charSet, 0);
	}


	/** 
	 * Posts a form and keeps the cookie.
	 * @param urlString the URL to open the connection to 
	 * @param params the request parameters
	 * @param charSet the character set for the response
	 * @param timeoutInMillis the timeout in millis
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */	
	public String postTextEncoded(String urlString, Map<String,String> params, String charSet, int timeoutInMillis) throws IOException {
		Response  rep = openPost(urlString, params, timeoutInMillis);
		StringBuffer sb = new StringBuffer();

		BufferedReader input = (charSet != null) ? 
				new BufferedReader(new InputStreamReader(rep.getInputStream(), charSet)) : 
				new BufferedReader(new InputStreamReader(rep.getInputStream()));
		String s;
		while ((s = input.readLine()) != null) {
			sb.append(s).append("\r\n");
		}
		updateCookie(rep);		        
		input.close();
		rep.close2();
		return sb.toString();
	}


	/**
	 * Open form.
	 *
	 * @param urlString the URL to open the connection to 
	 * @param params the request parameters
	 * @return the response object containing the stream handles
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Response openForm(String urlString, Map<String,String> params) throws IOException {
		return openPost(urlString, params, 0);
	}


	/**
	 * Post bytes.
	 *
	 * @param urlString the URL to open the connection to 
	 * @param params the request parameters
	 * @param timeoutInMillis the timeout in millis
	 * @return the byte[]
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public byte[] postBytes(String urlString, Map<String,String>  params, int timeoutInMillis) throws IOException {
		Response  rep = openPost(urlString, params, timeoutInMillis);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int    nbRead;
		while ((nbRead = rep.getInputStream().read(b, 0, 1024)) != -1) {
			bo.write(b, 0, nbRead);
		}
		rep.close2();
		if (rep.responseCode >= 400) {
			return "ERROR".getBytes(); 
		}
		return bo.toByteArray();
	}


	/**
	 * Write form.
	 *
	 * @param urlConnection the HTTP connection 
	 * @param params the parameter map 
	 * @return the output stream writer
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private OutputStreamWriter writeForm(URLConnection urlConnection, Map<String,String> params) throws IOException {
	    // Construct the form encoded content
		StringBuffer content = new StringBuffer();
	    for (String key : params.keySet()) {
	    	String value = params.get(key);
	    	if (value == null) {
	    		continue;
	    	}
	        if (content.length() > 0) {
	            content.append(unnamed.h.k(""));
	        }
	        content.append(URLEncoder.encode(key, "UTF-8"))
	        .append(unnamed.h.k(""))
	        .append(URLEncoder.encode((String)(value), "UTF-8"));
	    }
	    // Write the form encoded content to our output streams
	    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
	    writer.write(content.toString());
	    writer.flush();
		return writer;		
	}


	/**
	 * Open stream.
	 *
	 * @param urlString the URL to open the connection to 
	 * @param autoFlush the auto flush flag
	 * @return the response object containing the stream handles
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Response openStream(String urlString, boolean autoFlush) throws IOException {
		return openStreamWithTimeout(urlString, autoFlush, 7200000);		// timeout = 2 hours
	}

	
	/**
	 * Open stream.
	 *
	 * @param urlString the URL to open the connection to 
	 * @param autoFlush the auto flush flag
	 * @param timeoutInMillis the timeout in millis
	 * @return the response object containing the stream handles
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Response openStreamWithTimeout(String urlString, boolean autoFlush, int timeoutInMillis) throws IOException {
		HttpURLConnection urlConnection = buildConnection(urlString, MODE_GET, timeoutInMillis);
		OutputStreamWriter os = null;
		if (!autoFlush) {
			os = new OutputStreamWriter(urlConnection.getOutputStream());
		}
		Response rep  = new Response();
		rep.connection   = urlConnection;
		rep.responseCode = urlConnection.getResponseCode(); 
		lastResponseCode = rep.responseCode;
		rep.input        = urlConnection.getInputStream();
		rep.writer       = os;
		return rep;
	}


	/**
	 * Builds the connection.
	 *
	 * @param strUrl the URL to open the connection to 
	 * @param mode the HTTP method mode
	 * @param timeoutInMillis the timeout in millis
	 * @return the http url connection
	 * @throws MalformedURLException the malformed URL sent for processing
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public HttpURLConnection buildConnection(String strUrl, int mode, int timeoutInMillis) throws MalformedURLException, IOException {
		HttpURLConnection urlConnection = (HttpURLConnection)(new URL(resolveUrl(strUrl))).openConnection();
		
		if (getProxyHost() != null && getProxyHost() .trim().length() > 0 &&
			getProxyUser().length() > 0 && 
			getProxyPassword().length() > 0) {
			String up    = getProxyUser() + "" + getProxyPassword();
			String b64   = new String(Base64FileUtils.encode(new String(up).getBytes()));
			urlConnection.setRequestProperty("Proxy-Authorization", unnamed.h.k("") + b64);
		}
		urlConnection.setDoInput(true);
		if (mode != MODE_GET){ 
			urlConnection.setDoOutput(true);
		}
		urlConnection.setUseCaches(false);
		urlConnection.setDefaultUseCaches(false);
		if (this.cookie != null && this.cookie.length() > 0) {
			urlConnection.setRequestProperty(unnamed.h.k(""), this.cookie);
		}
		if (mode == BODY_BINARY) {
			urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
		} else if (mode == MODE_FORM) {
			urlConnection.setRequestProperty("Content-Type", unnamed.h.k(""));
		}
		
		String ua = System.getProperty(USER_AGENT_PROPERTY, "");
		if (ua.length() > 0) {
			urlConnection.setRequestProperty(unnamed.h.k(""), ua);
		}

		{	// adding custom headers
			if (this.requestHeaders.size() > 0) {
				Set<String> sh = requestHeaders.keySet();
				for (String key : sh) {
					String val = this.requestHeaders.get(key);
					urlConnection.setRequestProperty(key, val);
				}
			}
		}

		if (timeoutInMillis > 0) {
			urlConnection.setReadTimeout(timeoutInMillis);
		}
		return urlConnection;
	}


	/**
	 * This method is to be used if HTTP client is being used by a REST API client. It creates an HTTP URL connection and passes the form values.
	 * 
	 * @param file the file to store the response in
	 * @param urlString URL to the download file 
	 * @param params the params
	 * @param timeoutInMillis the request timeout (read timeout)
	 * @return true if succeeded or false if failed.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public boolean downloadWithParams(File file, String urlString, Map<String,String> params, int timeoutInMillis) throws IOException {
		Response rep          = openPost(urlString, params, timeoutInMillis);
		return writeResponse(file, rep, null, false);
	}


	/**
	 * Opens the connection with default timeout
	 *
	 * @param strUrl the URL to open the connection to 
	 * @param mode the mode
	 * @return the HTTP URL connection
	 * @throws MalformedURLException the malformed URL sent for processing
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public HttpURLConnection openConnection2(String strUrl, int mode) throws MalformedURLException, IOException {
		return buildConnection(strUrl, mode, 7200000);
	}


	/**
	 * Method for returning the most recent response code 
	 * @return the HTTP response code. 
	 */
	public int getResponseCode() {
		return lastResponseCode;
	}
	
	
	public String getCookie() {
		return this.cookie;
	}


	/**
	 * Sets a custom header
	 * @param name
	 * @param value
	 */
	public void setHeader(String name, String value) {
		this.requestHeaders.put(name, value);
	}
	
	
	/**
	 * Sets a custom cookie
	 * @param value
	 */
	public void setCookie(String value) {
		this.cookie = value;
	}
	
	/**
	 * Response wraps the following used resources of HTTP response: HTTP connection object,
	 * input stream, and output writer. It is the caller's responsibility to close these objects
	 * when the request has been serviced. 
	 *
	 */
	public static class Response {
		private OutputStreamWriter writer;
		private HttpURLConnection  connection;
		private InputStream        input;
		private int                responseCode;


		/**
		 * Gets the writer.
		 *
		 * @return the writer
		 */
		public OutputStreamWriter getWriter() {
			return writer;
		}
		
		
		/**
		 * Gets the input stream.
		 *
		 * @return the input stream
		 */
		public InputStream getInputStream() {
			return input;
		}
		
		
		/**
		 * Gets the connection.
		 *
		 * @return the connection
		 */
		public HttpURLConnection getConnection() {
			return connection;
		}
		
		/**
		 * Close any of the response streams used.
		 * @throws IOException Signals that an I/O exception has occurred.
		 */
		public void close2() throws IOException {
			if (input != null) input.close();
			if (writer != null) writer.close();
		}
	}	
}
