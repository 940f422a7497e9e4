/*
 * Wraps HttpURLConnection for GET requests, URL-encoded form posts, byte and text reads and file
 * downloads. Each instance keeps a cookie, extra request headers and the last status code as
 * state. openConnection2 builds the connections for the post, read, download and header methods,
 * adding proxy authorization, cookie, content type, user agent and caller headers. postForm and
 * openRequestWithTimeout send the request and wrap the connection and its streams in an
 * HttpResponse, which the readers drain and close. fetch is a separate GET path with its own
 * connect and read timeout that uses none of that state.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.Base64Util;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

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

import unnamed.StringDecoder;

public class HttpFetcher {
	
	/**
	 * Hashtable rejects null keys and values, so addHeader with a null throws
	 * NullPointerException. Entries stay for every later request and are applied last in
	 * openConnection2, so they replace same-named headers set there.
	 */
	private Map<String, String> requestHeaders = new Hashtable<>();
	public static final String USER_AGENT_PROPERTY = "velronia.http.user.agent"; //$NON-NLS-1$

	public void addHeader(String key, String value) {
		requestHeaders.put(key, value);
	}

	/**
	 * Sent on each connection from openConnection2 when non-empty, and replaced by updateCookie
	 * after postFormTextEncoded.
	 */
	private String cookie;
	
	/**
	 * Connection modes for openConnection2: 1 sets an octet-stream content type, 2 sets a content
	 * type from StringDecoder, and any mode other than 3 enables output.
	 */
	public static final int MODE_BINARY = 1;
	public static final int MODE_FORM = 2;
	public static final int MODE_GET = 3;
	
	/**
	 * Status of the most recent postForm or openRequestWithTimeout call; it stays 0 until one of
	 * them gets a response.
	 */
	private int responseCode = 0;
	
	public String postForText (String url, Map<String, String> data) throws IOException{
		return postFormText(url, data, null);
	}
	
	public String postFormText (String url, Map<String, String> data, String aEncoding) throws IOException{
		return postFormTextEncoded(url, data, aEncoding, 0);
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	/**
	 * Reads the whole body of a form post into memory in 1024-byte chunks, then closes the
	 * response.
	 */
	public byte[] postForBytes (String url, Map<String, String> data, int connectTimeOut) throws IOException{

		HttpResponse response = postForm(url, data, connectTimeOut);
		InputStream isStream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int n = 0, buffSize = 1024;
		byte[] buff= new byte[buffSize];
		isStream = response.getInputStream();
		while ((n = isStream.read (buff, 0, buffSize)) != -1)
			baos.write (buff, 0, n);

		response.close();
		if (response.statusCode >= 400)
			return ("ERROR".getBytes()); //$NON-NLS-1$
		
		return baos.toByteArray();
	}
	
	public HttpFetcher(String aCookie){
		cookie=aCookie;
	}
	
	public HttpFetcher (){
	}
	
	public void setCookie (String aCookie){
		cookie=aCookie;
	}
	
	public String getCookie ( ){
		return (cookie);
	}
	
	public boolean downloadTo(File downloadTo, String url) throws IOException{
		return download(downloadTo, url, null);
	}

	/**
	 * Proxy settings come from system properties named by StringDecoder and default to an empty
	 * string; subclasses may override these getters.
	 */
	protected String getProxyUser (){
		return System.getProperty (StringDecoder.decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected String getProxyHost (){
		return System.getProperty (StringDecoder.decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected String getProxyPassword (){
		return System.getProperty (StringDecoder.decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Builds but does not connect the HttpURLConnection, so callers can still add headers before
	 * writing or reading. connectionTimeOut is used only as the read timeout, so the connect
	 * timeout keeps its default, and a value of 0 or less leaves the read timeout unset.
	 */
	public HttpURLConnection openConnection2 (String aUrlStr, int aConnectionMode, int connectionTimeOut)
		throws MalformedURLException, IOException{
		
		aUrlStr = resolveUrl (aUrlStr);
		
		URL url = new URL (aUrlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		// Proxy credentials are sent only when a host is set and both user and password are
		// non-empty; they are joined by a decoded separator and Base64-encoded from the platform
		// default charset.
		if (getProxyHost() != null && getProxyHost().trim().length() > 0) {
			if ( getProxyUser().length() > 0 && getProxyPassword().length() > 0) {
				String target = getProxyUser()+StringDecoder.decode("")+ getProxyPassword(); //$NON-NLS-1$
				byte [] b = (new String(target)).getBytes();
				String encoding = new String(Base64Util.encode(b));
				conn.setRequestProperty("Proxy-Authorization", StringDecoder.decode("")+encoding); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}


		
		conn.setDoInput(true);
		
		// GET mode leaves output off; every other mode enables it so writeForm can open the
		// request body.
		if (aConnectionMode != MODE_GET)
			conn.setDoOutput(true);
		
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
				
		if (cookie!= null && cookie.length()>0)
			conn.setRequestProperty(StringDecoder.decode(""), cookie); //$NON-NLS-1$

		if (aConnectionMode ==1 )
			conn.setRequestProperty("Content-Type", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
		else
		if (aConnectionMode == 2)
			conn.setRequestProperty("Content-Type", StringDecoder.decode("")); //$NON-NLS-1$
		
		String userAgent = System.getProperty(USER_AGENT_PROPERTY, ""); //$NON-NLS-1$
		if (userAgent.length() > 0)
			conn.setRequestProperty(StringDecoder.decode(""), userAgent); //$NON-NLS-1$

		// Caller headers are set after the built-in ones, and setRequestProperty replaces an
		// existing value, so they override any same-named header above.
		if (requestHeaders.size() > 0) {
			for (String key: requestHeaders.keySet()) {
				String value = requestHeaders.get(key);
				conn.setRequestProperty(key, value);
			}
		}
		
		if (connectionTimeOut > 0 )
			conn.setReadTimeout(connectionTimeOut);
		
		return (conn);
	}
	
	/**
	 * Reads the reply line by line, using aEncoding or the platform default when it is null, and
	 * rejoins lines with CRLF, so a body "a\nb" comes back as "a\r\nb\r\n". The cookie is updated
	 * from the response headers before the reader and response are closed.
	 */
	public String postFormTextEncoded (String urlStr, Map<String, String> data, String aEncoding, int connectTimeOut ) throws IOException{

		HttpResponse response = postForm(urlStr, data, connectTimeOut);
		
		StringBuffer sBuff = new StringBuffer();
		BufferedReader reader = null;
		
		if (aEncoding != null)
			reader = new BufferedReader(new InputStreamReader(
												response.getInputStream(),
												aEncoding));
		else
			reader = new BufferedReader(new InputStreamReader(
												response.getInputStream()));
		
		
		String line = null;
		while( ( line = reader.readLine() ) != null )
			sBuff.append(line).append("\r\n"); //$NON-NLS-1$
		
		updateCookie( response);

		reader.close();
		response.close();
		return ( sBuff.toString() );
	}
	
	public HttpResponse postFormDefault(String url, Map<String, String> data) throws IOException {
		return postForm(url, data, 0);
	}
	/**
	 * Opens a form connection with the 2-hour default read timeout, replaced when connectTimeOut
	 * is positive, writes the body, then reads the status. The returned HttpResponse holds the
	 * still-open writer and input stream, so the caller must close it.
	 */
	public HttpResponse postForm(String url, Map<String, String> data, int connectTimeOut) throws IOException {
	      HttpURLConnection conn = openConnectionWithMethod(url, MODE_FORM) ;

	      if (connectTimeOut > 0 )
	    	  conn.setReadTimeout( connectTimeOut );

	      OutputStreamWriter wr = writeForm ( conn, data );
	      
	      HttpResponse response = new HttpResponse();
	      int sc;
	      if ((sc = conn.getResponseCode()) >= 400) {
	    	  LoggingFW.log(30000, this, StringDecoder.decode("")+url+StringDecoder.decode("")+sc);} //$NON-NLS-1$ //$NON-NLS-2$
	      // Let's read the response 
	      
	      response.connection = conn;
	      response.statusCode = conn.getResponseCode();
	      responseCode = response.statusCode;
	      // HttpURLConnection.getInputStream throws an IOException for statuses of 400 and above,
	      // so such a post ends here instead of returning a response.
	      response.inputStream = conn.getInputStream();
	      response.writer = wr;
	      
	      return response;
	}

	/**
	 * Builds the body only from entries with non-null values, URL-encoding keys and values as
	 * UTF-8 and joining them with separators from StringDecoder, in the map's iteration order. The
	 * writer is flushed so the whole body reaches the connection before the status is read, and is
	 * left open for HttpResponse.close.
	 */
	private OutputStreamWriter writeForm(URLConnection conn,
			Map<String, String> data) throws IOException {
		OutputStreamWriter wr = null;
		
		StringBuffer sb = new StringBuffer();
	      for (String key : data.keySet()) {
	    	  String encValue = data.get(key);
	    	  if (encValue == null)
	    		  continue;

	    	  if (sb.length() > 0)
	    		  sb.append(StringDecoder.decode("")); //$NON-NLS-1$
	    	  sb.append(URLEncoder.encode(key, "UTF-8")).append(StringDecoder.decode("")) //$NON-NLS-1$ //$NON-NLS-2$
	    	  .append(URLEncoder.encode(encValue, "UTF-8")); //$NON-NLS-1$
	      }
	      wr = new OutputStreamWriter(conn.getOutputStream());
	      wr.write( sb.toString() );
	      wr.flush();
		return wr;
	}
	
	public HttpResponse openRequest(String url, boolean getContent) throws IOException {
		// 1000 * 60 * 60 * 2 is 7,200,000 ms, two hours, passed on as the read timeout.
		int defaultTimeout = 1000 * 60 * 60 * 2;
		return openRequestWithTimeout(url, getContent, defaultTimeout);
	}
	
	public String readText(String url) throws IOException {
		int defaultTimeout = 1000 * 60 * 60 * 2;
		return readTextWithTimeout(url, defaultTimeout);
	}

	/**
	 * Rejoins lines with CRLF as postFormTextEncoded does, decoding with the platform default
	 * charset.
	 */
	public String readTextWithTimeout(String url, int connectionTimeOut) throws IOException {
		
 		HttpResponse response = openRequestWithTimeout(url, true, connectionTimeOut);
		StringBuffer sBuff = new StringBuffer(4096);
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getInputStream() ) );
		String line = null;
		while( ( line = reader.readLine() ) != null )
			sBuff.append(line).append("\r\n"); //$NON-NLS-1$ 
		response.getInputStream().close();
		reader.close();
		return sBuff.toString();
	}
	
	/**
	 * Uses openRequest's two-hour read timeout and decodes with the given charset.
	 */
	public String readTextWithCharset(String url, Charset charSet) throws IOException {
		HttpResponse response = openRequest(url, true);

		StringBuffer sBuff = new StringBuffer(4096);
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getInputStream(), charSet  ) );
		String line = null;
		while( ( line = reader.readLine() ) != null )
			sBuff.append(line).append("\r\n"); ; //$NON-NLS-1$
		response.getInputStream().close();
		reader.close();
		 		
		return sBuff.toString();
	}
	
	/**
	 * Always opens in GET mode. When dontBother is false a writer on the request body is opened
	 * before the status is read; otherwise the writer stays null.
	 */
	public HttpResponse openRequestWithTimeout(String url, boolean dontBother, int connectionTimeOut) throws IOException {
		
		HttpURLConnection conn = openConnection2(url,MODE_GET, connectionTimeOut);
		OutputStreamWriter wr = null;
		if (!dontBother)
			wr = new OutputStreamWriter( conn.getOutputStream() );
		
		HttpResponse response = new HttpResponse();
		response.connection = conn;
		response.statusCode = conn.getResponseCode();
		responseCode = response.statusCode;
		response.inputStream = conn.getInputStream();
		response.writer = wr;
		
		return response;
	}

	
	/**
	 * Replaces the cookie with parseFileName's match on the response, keeping the old cookie when
	 * that returns null.
	 */
	private void updateCookie(HttpResponse response) {
		String ck = parseFileName( response.getConnection() );
		if (ck != null)
			cookie = ck;
	}
	public boolean download(File downloadTo, String url, DownloadProgressListener downloadProgressListener ) throws IOException {

		return downloadFollowRedirects(downloadTo, url,downloadProgressListener, false);
	}
	
	/**
	 * Does not follow redirects; any non-2xx reply makes saveResponse return false.
	 */
	public boolean downloadPost(File downloadTo, String url, Map<String, String> data, int connectTimeOut ) throws IOException {

		HttpResponse response = postForm(url, data, connectTimeOut);
		return saveResponse(downloadTo, response, null, false);
	}
	
	/**
	 * Returns false without touching the file for statuses outside 200-299. The expected length
	 * comes from a header named by StringDecoder when it is numeric, otherwise from
	 * getContentLength, which is -1 when unknown; a length of 0 or less counts as success.
	 */
	public boolean saveResponse(File downloadTo, HttpResponse response,
			DownloadProgressListener downloadProgressListener, boolean append) throws IOException,
			NumberFormatException {
		FileOutputStream fOStream =null;
		BufferedOutputStream bfos =null;
		
		try {
			
			boolean add = append;
			if (response.connection.getResponseCode() < 200 || response.connection.getResponseCode() >= 300)
				return false;
			
			String clength = response.connection.getHeaderField(StringDecoder.decode("")); //$NON-NLS-1$
			
			long totalSufficientLengthForSuccessTest = response.connection.getContentLength();
			if (clength != null && FileUtil.isNumeric(clength))
				totalSufficientLengthForSuccessTest = Long.parseLong(clength);
			
			fOStream = new FileOutputStream(downloadTo, add);
			bfos = new BufferedOutputStream( fOStream );
			byte buffer[] = new byte[4096]; 

			long totalRead = 0;
			// In append mode the count starts at the file's current size, so a 1000-byte file with
			// an expected length of 5000 needs 4000 more bytes to return true.
			if (add)
				totalRead = downloadTo.length();
				
			try {
				// Reads in 4096-byte chunks until end of stream. A listener returning false stops
				// the loop early, which leaves totalRead short of a known length and so yields
				// false.
				do {
					int nRead = response.inputStream.read( buffer );
					if( nRead == -1 )
						break;
					totalRead += nRead;
					bfos.write( buffer, 0, nRead );
					// Feed updates to the downloader
					if (downloadProgressListener != null && downloadProgressListener.downloadStatusUpdate(totalSufficientLengthForSuccessTest, totalRead, nRead) == false)
						break;
				} while(true);
			} catch (IOException E){
				throw E;
			}
			finally {
				// Logs the byte count, then flushes and closes the file even when a read throws.
				LoggingFW.log(10000, this, StringDecoder.decode("")+totalRead); //$NON-NLS-1$
				bfos.flush();
				bfos.close();
				fOStream.close();
			}
			if (totalSufficientLengthForSuccessTest <= 0)
				return true;
			else
				return totalSufficientLengthForSuccessTest == totalRead;
		}
		finally {
		}
	}

	/**
	 * WARNING: This method does not fire the HTTP OK Status test
	 */
	public byte[] fetchBytes (String url) throws IOException {
		URL juRL = new URL(url);
		// A URL whose protocol matches a decoded name, ignoring case, is read straight from
		// URL.openStream without openConnection2; any other goes through openRequest with its
		// two-hour read timeout.
		if (juRL.getProtocol().equalsIgnoreCase(StringDecoder.decode(""))) //$NON-NLS-1$
			return FileUtil.readAllBytes(juRL.openStream());
		
		
		HttpResponse response = openRequest(url, true);
		
		InputStream isStream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int n = 0, buffSize = 1024;
		byte[] buff= new byte[buffSize];
		isStream = response.getInputStream();
		while ((n = isStream.read (buff, 0, buffSize)) != -1)
			baos.write (buff, 0, n);
		
		response.close();
		return baos.toByteArray();
	}
	private static final int DEFAULT_TIMEOUT = 1000*60*60*2;

	/**
	 * Follows at most 10 redirects with status 301, 302 or 307, taking each next URL from a header
	 * named by StringDecoder. After the tenth the loop stops without rechecking the status, and
	 * saveResponse returns false for a remaining redirect.
	 */
	public boolean downloadFollowRedirects(File downloadTo, String url,	DownloadProgressListener downloadProgressListener, boolean append) throws IOException {

        String newUrl = null;
        HttpResponse response = openRequest(url, true);

        int code;
        int count = 0;
        while ( count < 10 && ( (code = response.connection.getResponseCode()) == HttpURLConnection.HTTP_MOVED_PERM
               || code == HttpURLConnection.HTTP_MOVED_TEMP 
               || code == 307)) {
        	
            newUrl = response.connection.getHeaderField(StringDecoder.decode("")); //$NON-NLS-1$
            count++;
            response = openRequest(newUrl, true);
        }
		return saveResponse(downloadTo, response, downloadProgressListener, append);
	}

	protected String resolveUrl(String aUrlStr) {
		return aUrlStr;
	}

	public HttpURLConnection openConnectionWithMethod(String aUrlStr, int aConnectionMode)
			throws MalformedURLException, IOException {
		return openConnection2(aUrlStr, aConnectionMode, DEFAULT_TIMEOUT);
	}

	/**
	 * Returns the response headers plus the status code, as a string, under a key from
	 * StringDecoder. putAll runs after that entry, so a header with the same key would replace it,
	 * and the null key HttpURLConnection uses for the status line is copied as well.
	 */
	public Map<String, List<String>> getHeaders(String aUrlStr)
			throws IOException {

		HttpURLConnection urlcon = openConnectionWithMethod(aUrlStr, MODE_GET) ;
	    Map<String, List<String>> headers = urlcon.getHeaderFields();
	    Map<String, List<String>> result = new HashMap<String, List<String>>();
	    
	    List<String> rsCode= new ArrayList<String>();
	    rsCode.add(urlcon.getResponseCode()+""); //$NON-NLS-1$
	    result.put(StringDecoder.decode(""), rsCode); //$NON-NLS-1$
	    
	    result.putAll(headers);
	    urlcon.disconnect();
	    return result;
	}
	
	/**
	 * Returns the first match of a decoded pattern in a decoded response header, or null when the
	 * header is missing or empty or nothing non-empty matches.
	 */
	public static String parseFileName(HttpURLConnection conn){
		String fieldValue = conn.getHeaderField(StringDecoder.decode("")); //$NON-NLS-1$
		if ( fieldValue != null && fieldValue.length() != 0){
		      String match = RegexUtils.firstMatch(fieldValue, StringDecoder.decode("")); //$NON-NLS-1$
		      if (match != null && match.length() > 0)
		    	  return match;
		      else
		    	  return null;
		}
		return null;
	}

	/**
	 * Used as both connect and read timeout by fetch; it stays 0 unless set by the int
	 * constructor, and a timeout of 0 means no limit.
	 */
	private int fetchTimeout;

	/** @param timeout connect and read time-out in ms for {@link #fetch(String, String, Map)} */
	public HttpFetcher(int timeout) {
		this();
		this.fetchTimeout = timeout;
	}

	/**
	 * GET of url with the given User-Agent (may be null); headers (may be null) receives the response's header fields.
	 * @return the page content, or null when the response is not 200
	 */
	public String fetch(String url, String userAgent, Map<String, List<String>> headers) throws com.velronia.commons.exception.VelroniaException {
		// Opens its own connection, so proxy credentials, cookie, added headers and the user-agent
		// property are not applied. Headers are copied before the status check, skipping the null
		// status-line key, so the caller sees them on failure too. The body is decoded as UTF-8
		// whatever the response declares.
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(fetchTimeout);
			con.setReadTimeout(fetchTimeout);
			if (userAgent != null) {
				con.setRequestProperty("User-Agent", userAgent);
			}
			int code = con.getResponseCode();
			if (headers != null) {
				for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
					if (e.getKey() != null) {
						headers.put(e.getKey(), e.getValue());
					}
				}
			}
			if (code != 200) {
				return null;
			}
			InputStream in = con.getInputStream();
			try {
				return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new com.velronia.commons.exception.VelroniaException(e.toString(), e);
		}
	}
}
