package com.velronia.http;

import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.text.regex.RegexUtils;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * The HttpClient class is designed to retrieve text, or download files, from an arbitrary
 * URL, typically a web server. 
 * <P>
 * The purpose of this code is to retrieve a file or a text from a given URL address.
 */
public class HttpClient {

	private String cookie;
	public static final String USER_AGENT_PROPERTY = "velronia.http.user.agent"; 
	private Map<String, String> requestProperties = new Hashtable<String, String>(); 
	private int responseCode; 
	
	public String fetchText(String uri) throws IOException { 
		return fetchTextWithTimeout(uri, 2 * 60 * 60 * 1000);
	}
	
	public String fetchTextWithTimeout(String uri, int timeout) throws IOException { 
		Response response = openRequest(uri, true, timeout);
		
		StringBuffer page = new StringBuffer(4096);
		String line;
		BufferedReader br = new BufferedReader(new InputStreamReader(response.getStream()) );
		while( (line = br.readLine()) != null) {
			page.append(line).append("\r\n"); 
		}
		response.getStream().close();
		br.close();
		return page.toString();
	}

	protected String proxyPassword() {
		return System.getProperty(StringDecoder.decode((""))
				, ""); 
	}

	protected String proxyUser() {
		return System.getProperty(StringDecoder.decode((""))
				, ""); 
	}

	protected String proxyHost() {
		return System.getProperty(StringDecoder.decode((""))
				, ""); 
	}

	protected String resolveUrl(String uri) {
		return uri;
	}
	
	public HttpURLConnection openConnection2(String uri, int method) throws MalformedURLException, IOException {
		return createConnection(uri, method, 2 * 60 * 60 * 1000);
	}
	
	public Response openWithHeadersNoTimeout(String uri
			, Map<String, String> headers) throws IOException {
		return openWithHeaders(uri, headers, 0);
	}
	
	public Response openWithHeaders(String uri
			, Map<String, String> headers, int timeout) throws IOException {
	
		HttpURLConnection con = openConnection2(uri, MODE_FORM);
		if (timeout > 0) {
			con.setReadTimeout(timeout);
		}
		OutputStreamWriter wr = writeFormBody(con, headers);
		Response r = new Response();
		
		int responseCode = con.getResponseCode();
		if (responseCode >= 400) {
			LoggingFW.log(30000
					, this
					, StringDecoder.decode((""))+uri
					+StringDecoder.decode((""))+responseCode);
		}
	        
	        	r.connection = con;
	        	
	        	r.responseCode = con.getResponseCode();
	        	this.responseCode = r.responseCode;
			
			r.stream = con.getInputStream();
			r.writer = wr;
		return r;
	}
	
    static class Response {
    	
    	private HttpURLConnection connection;
    	private OutputStreamWriter writer;
    	private InputStream stream;
    	private int responseCode;

    	public void close() throws IOException {
    		if(stream != null){
    			stream.close();
    		}
    		if(writer != null){
    			writer.close();
    		}
    	}
    	public HttpURLConnection getConnection() {
			return connection;
		}
		public OutputStreamWriter getWriter() {
			return writer;
		}
		public InputStream getStream() {
			return stream;
		}   	
    }
	
	public Response open(String uri, boolean get) throws IOException { // 2 hours
		return openRequest(uri, get, 2 * 60 * 60 * 1000);
	}

	public Response openRequest(String uri, boolean get, int timeout) throws IOException {
		HttpURLConnection con = createConnection(uri, MODE_GET,  timeout);
	        
	        OutputStreamWriter wr = null;
	        if(!get){
	        	wr = new OutputStreamWriter(con.getOutputStream());
	        }
	        
	        Response r = new Response();
	        r.connection = con;
	        
	        r.responseCode = con.getResponseCode();
	        this.responseCode = r.responseCode;
	        
		r.stream = con.getInputStream();
	        r.writer = wr;
		return r;
	}
	
	private void updateCookie(Response response) {
		String cookie = extractCookie(response.getConnection());
		if (cookie != null) {
			this.cookie = cookie;
		}
	}
	
	/**
	 * Extract cookie information from the connection object. 
	 * @param con
	 * @return the cookie value, or null if none was found.
	 */
	public static String extractCookie(HttpURLConnection con){
		//  Retrieve cookie settings, if any
		String cookie;
		if((cookie = con.getHeaderField(StringDecoder.decode((""))))== null
		|| cookie.length() == 0){
			return null;
		}else{
			String cookieValue;
			if((cookieValue = RegexUtils.firstMatch(cookie, StringDecoder.decode(("")))) != null
			&& cookieValue.length() > 0) {
				return cookieValue;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Returns the response code from a request that has been executed already. For
	 * example, the openRequest() method sets this value. You should normally 
	 * invoke this method immediately after calling openRequest(), since subsequent
	 * requests overwrite the value.
	 *  
	 * @return the last response code.
	 */
	public int getResponseCode() {
		return this.responseCode ;
	}

	public Map<String, List<String>> fetchHeaders(String uri) throws IOException {
		HttpURLConnection conn = openConnection2(uri, MODE_GET);
		
		Map<String, List<String>> headers = conn.getHeaderFields();
		Map<String, List<String>> target = new HashMap<String, List<String>>();
		List<String> list = new ArrayList<String>();
		list.add("" + conn.getResponseCode());
		target.put(StringDecoder.decode(("")), list);
		target.putAll(headers);
		conn.disconnect();
		
		return target;
	}
	
	public void setRequestProperty(String key, String value){
		requestProperties.put(key, value);
	}

	private OutputStreamWriter writeFormBody(URLConnection con, Map<String, String> parameters) throws IOException {
		Iterator<String> iterator = parameters.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		
		for (;iterator.hasNext();) {
			String name = iterator.next();
			String value = parameters.get(name);
			if (value == null) {
				continue;
			}
			
			if (sb.length() > 0){
				sb.append(StringDecoder.decode(("")));  
			}
			sb.append(URLEncoder.encode(name, "UTF-8"))
				.append(StringDecoder.decode(("")))  
				.append(URLEncoder.encode(value, "UTF-8"));
		}

		OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
        wr.write(sb.toString());
        wr.flush();
        return wr; 
	}
	
	public static final int MODE_BINARY = 1;
	public static final int MODE_FORM = 2;
	public static final int MODE_GET = 3;

	/**
	 * @param uri
	 * @param method
	 * @return A HttpURLConnection. 
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public HttpURLConnection createConnection(String uri, int method, int timeout) throws MalformedURLException, IOException {
		HttpURLConnection con = (HttpURLConnection) (new URL(resolveUrl(uri))).openConnection();
		
		//  Apply proxy credentials, if configured
		if( proxyHost() != null 
		    && proxyHost().trim().length() > 0 
		    && proxyUser().length() > 0
		    && proxyPassword().length() > 0
		   ){
			
			String authString = proxyUser() + StringDecoder.decode(("")) + proxyPassword();  
			char[] authEncBytes = Base64Files.encodeBase64(new String(authString).getBytes());
			String authStringEnc = new String(authEncBytes);
			con.setRequestProperty("Proxy-Authorization"
					, StringDecoder.decode((""))+authStringEnc);
		}
		
        con.setDoInput(true);
        if( method != MODE_GET){
             con.setDoOutput(true);
        }
        
        con.setUseCaches (false);
        con.setDefaultUseCaches (false);
        
        //  Perform any advanced operations
        if(cookie != null && cookie.length() > 0){
        	con.setRequestProperty(StringDecoder.decode((""))
        											, cookie);
        }
        
        if(method == MODE_BINARY){
        	con.setRequestProperty(
                        "Content-Type" 
                        ,"application/octet-stream");
        }else if(method == MODE_FORM){
             con.setRequestProperty(
                        "Content-Type" 
                        , StringDecoder.decode(("")));
        }
        
        String userAgent = System.getProperty(USER_AGENT_PROPERTY, "");
        if(userAgent.length() > 0){
        	con.setRequestProperty(  StringDecoder.decode(("")), userAgent);
        }
        
        if(requestProperties.size() > 0){
        	for(Iterator<String> iterator = requestProperties.keySet().iterator();iterator.hasNext();){
        		
        		String name = (String) iterator.next();
        		String value = requestProperties.get(name);
        	
        		con.setRequestProperty(name, value);
        	}
        }
        
        
        if (timeout > 0) {
            	con.setReadTimeout(timeout);
        }
        return con;
	}

	public String fetchTextWithHeaders(String uri
            , Map<String, String> headers) throws IOException {
		return fetchTextWithHeadersAndEncoding(uri, headers, null);
	}
	
	public String fetchTextWithHeadersAndEncoding(String uri
            , Map<String, String> headers, String encoding) throws IOException {
		return fetchTextWithEncoding(uri, headers, encoding, 0);
	}

	public String fetchTextWithEncoding(String uri
            , Map<String, String> headers, String encoding, int timeout) throws IOException {
		Response response = openWithHeaders(uri, headers, timeout);

		StringBuffer page = new StringBuffer();
		String line;
		BufferedReader br; 
		if(encoding != null){ // Use encoding
			br = new BufferedReader(
	                    new InputStreamReader(response.getStream(), encoding));
		}else{  // Ignore encoding. Use system default     
			br = new BufferedReader(
	                    new InputStreamReader(response.getStream()));
		}
		while( (line = br.readLine()) != null) {
			page.append(line).append("\r\n"); 
		}
		updateCookie(response);
		br.close();
		response.close();
		return page.toString();
	}
	
	public byte[] fetchBytes(String uriStr) throws IOException {
		URL uri = new URL(uriStr);
		if (uri.getProtocol().equalsIgnoreCase(StringDecoder.decode((""))))
		{
			return FileUtils.readBytes(uri.openStream());
		}
		
		Response response = open(uriStr, true);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		
		for (int read=0; (read = response.getStream().read(buffer, 0, buffer.length)) != -1;) {
			os.write(buffer, 0, read);
		}		
		
		response.close();

		return os.toByteArray();
	}

	public byte[] fetchBytesWithHeaders(String uri
            , Map<String, String> headers, int timeout) throws IOException {
		Response response = openWithHeaders(uri, headers, timeout);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		
		for (int read=0; (read = response.getStream().read(buffer, 0, buffer.length)) != -1;) {
			os.write(buffer, 0, read);
		}		
		
		response.close();

		if (response.responseCode >= 400) {
			return "ERROR".getBytes(); 
		} else {
			return os.toByteArray();
		}
	}

	public boolean downloadFileWithHeaders(File file, String uri
			, Map<String, String> headers, int timeout) throws IOException {
		Response response = openWithHeaders(uri, headers, timeout);
		return saveResponse(file, response, null, false);
	}
	
	public boolean downloadFileFollowingRedirects(File file,String uri
			,RangeMatcher matcher, boolean append) throws IOException {
		Response response = open(uri, true);
		int redirectCount = 0; 
		int MAX_REDIRECTS = 10; 
		
		while (redirectCount < MAX_REDIRECTS) {
			int code = response.connection.getResponseCode(); 
			if((code == 301 // Moved permanently
						|| code == 302
						|| code == 307 // Moved temporarily
					) == false){
						break;
			}
			
			uri = response.connection.getHeaderField(StringDecoder.decode(("")));
			response = open(uri, true);
			redirectCount++;
		}
		return saveResponse(file, response, matcher, append);
	}
	
	
	/**
	 * Downloads a file identified by the given URI. If the  
	 * file is downloaded successfully, this method returns a 
	 * value of true, otherwise a value of false is returned.<P>
	 * 
	 * @param file The file to download. The parent folder must 
	 * exist. Otherwise, an exception will be thrown.
	 * @param uri The URI of the document to download. 
	 * @return true if the file was downloaded successfully; false
	 * otherwise.
	 * @throws FileNotFoundException The request file path could not 
	 * be found, or the folder containing the file does not exist.
	 * @throws IOException May be an unknown host, server error, etc. 
	 */
	public boolean downloadFile(File file, String uri) throws IOException {
		return downloadFileWithProgress(file, uri, null);
	}
	
	public boolean downloadFileWithProgress(File file, String uri, RangeMatcher rangeMatcher) throws IOException {
		return downloadFileFollowingRedirects(file, uri, rangeMatcher, false);
	}

	/**
	 * @param file
	 * @param response
	 * @param rangeMatcher
	 * @param append
	 * @return true if the file was saved successfully; false otherwise. 
	 * The method returns false if the HTTP response code is not in the 
	 * 200 range. The input stream of the response is not closed. 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean saveResponse(File file, Response response, RangeMatcher rangeMatcher, boolean append) throws NumberFormatException, IOException {
		
		if(response.connection.getResponseCode() < 200
				|| response.connection.getResponseCode() >= 300) {
			return false;
		}
	
		String contentLengthStr = response.connection.getHeaderField(StringDecoder.decode(("")));
		long contentLength = response.connection.getContentLength();
		if (contentLengthStr != null && FileUtils.isNumeric(contentLengthStr)) {
			contentLength = Long.parseLong(contentLengthStr);
		}
		
		FileOutputStream fos = new FileOutputStream (file, append);
	        BufferedOutputStream bos = new BufferedOutputStream (fos);
	 
	        // If the file is being appended, then the download starts
	        // from the end of the file. This is the same as adding the 
	        // current file length to the total byte count that download.
	        long totalBytesWritten = 0;
	        if (append) {
	        	totalBytesWritten = file.length();
	        }
	        
	        int n = 0; 
        	try {
			byte[] b = new byte[4096];
			
			while ( (n = response.stream.read(b)) != -1 ) {
				totalBytesWritten += n;
				bos.write (b, 0, n);
				
			        if (rangeMatcher != null) {
			        	if(! rangeMatcher.matchesRange(contentLength, totalBytesWritten, n)) {
			        		break;
			        	}
			        }
		            }
		} catch (IOException ex) {
			throw ex;
		} finally {
			LoggingFW.log(10000
					, this
					, StringDecoder.decode((""))
						+totalBytesWritten);
			bos.flush();
			bos.close();
			fos.close();
		}
			
		if(contentLength <= 0) {
			return true;
		}else {
			return (contentLength == totalBytesWritten);
		}
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public HttpClient(){
	}
	
	public HttpClient(String cookie){
		this.cookie = cookie;
	}

	public String fetchTextWithCharset(String uri, Charset charset) throws IOException {
		Response response = open(uri, true);
		
		StringBuffer page = new StringBuffer(4096);
		String line;
		BufferedReader br = new BufferedReader(
                new InputStreamReader(response.getStream(), charset));
		while( (line = br.readLine()) != null) {
			page.append(line).append("\r\n"); 
		}
		response.getStream().close();
		br.close();
		return page.toString();
	}
}
