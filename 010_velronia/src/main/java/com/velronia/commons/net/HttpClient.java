/*
 * Wraps HttpURLConnection for fetching text, bytes and files and for posting form fields.
 * createConnection builds every request, applying proxy credentials, the stored auth header, a
 * Content-Type chosen by mode, the user agent property, the headers added with setHeader and a
 * read timeout. openResponse sends a GET and sendRequest a form POST; each fills an HttpResponse
 * holder and records its status on the client. The download and text methods then read that
 * holder's stream. Headers and the auth header must be set before a request to take effect, and
 * fetchText can replace the auth header from a response header for later requests.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.Base64Codec;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class to abstract the java.net.HttpURLConnection and provide convenient methods for handling 
 * HTTP communications. Use it for establishing a connection and reading its contents. The supplied 
 * authentication (if any) is automatically sent during the connect phase. Information can be sent in as form parameters. 
 */
public class HttpClient{

	/**
	 * Enables output and sets Content-Type to application/octet-stream in createConnection.
	 */
	public static final int MODE_BINARY = 1;

	/**
	 * Enables output and sets the form Content-Type; sendRequest always uses this mode.
	 */
	public static final int MODE_FORM = 2;

	/**
	 * Leaves doOutput off, so the request stays a GET and no Content-Type is set; openResponse and
	 * getHeaders use it.
	 */
	public static final int MODE_GET = 3;

	/**
	 * System property read in createConnection; when its value is non-empty it is sent as a
	 * request header.
	 */
	public static final String USER_AGENT_PROPERTY = "velronia.http.user.agent";

	/**
	 * The proxy getters are protected so subclasses can supply values; createConnection adds proxy
	 * credentials only when the host is non-blank and both user and password are non-empty.
	 */
	protected String getProxyHost(){
		return System.getProperty( "" ,"");
	}

	protected String getProxyPassword(){
		return System.getProperty( "" ,"");
	}

	protected String getProxyUser(){
		return System.getProperty( "" ,"");
	}

	/**
	 * createConnection passes every URL through this hook before opening it; the default returns
	 * it unchanged.
	 */
	protected String resolveUrl( String url ){
		return url;
	}

	/**
	 * Holds the open connection, its input stream, an optional writer for the request body and the
	 * status code; sendRequest and openResponse fill the fields directly. close() closes the
	 * stream and writer but does not disconnect.
	 */
	private static class HttpResponse{
		private InputStream inputStream;

		private HttpURLConnection connection;

		private OutputStreamWriter writer;

		private int statusCode;

		/**
		 * Closes open streams if any are available. 
		 * @throws IOException
		 */
		public void close() throws IOException{
			if( inputStream != null ) inputStream.close();
			if( writer != null ) writer.close();
		}

		public OutputStreamWriter getWriter(){
			return writer;
		}

		public InputStream getInputStream(){
			return inputStream;
		}

		public HttpURLConnection getConnection(){
			return connection;
		}

	}

	/**
	 * Extra headers added to every later connection through setHeader; being a Hashtable, it
	 * throws NullPointerException for a null key or value.
	 */
	private Map<String, String> requestHeaders=new Hashtable<String, String>();

	/**
	 * Sent on each connection when non-empty; fetchText may overwrite it from a response header.
	 */
	private String authHeader;

	/**
	 * Status of the most recent sendRequest or openResponse call; during a redirect chain it ends
	 * up holding the last hop's code.
	 */
	private int statusCode;

	public HttpClient( String authHeader ){
		this.authHeader = authHeader;
	}

	/**
	 * Downloads a file from the supplied URL and stores it in the local file. The downloaded content will over write 
	 * any pre-existing file. If the content length is known and it does not match the total bytes downloaded, 
	 * the download is considered to have failed. There is no need for the content length to be known in advance. 
	 * 
	 * @return Returns true if the file has been successfully downloaded or false otherwise. 
	 */
	public boolean downloadFile( File localFile, String url )     throws IOException{
		return downloadFileWithListener( localFile, url, null );
	}

	/**
	 * Posts headerParams as form fields and writes the body over the file; unlike downloadFile it
	 * follows no redirects and reports no progress.
	 */
	public boolean downloadFileWithParams( File localFile, String url, Map<String,String> headerParams, int timeout )     throws IOException{
		HttpResponse response = sendRequest( url, headerParams, timeout );
		return writeResponseToFile( localFile, response, null, false );

	}

	public boolean downloadFileWithListener( File localFile, String url, ProgressListener listener )     throws IOException{
		// resume is false, so any existing file content is replaced rather than appended to.
		return downloadFollowingRedirects( localFile, url, listener, false );        
	}

	public String getText( String url, Map<String, String> params, String charset )     throws IOException{
		// A timeout of 0 makes sendRequest keep the 7200000 default that openConnection2 sets.
		return fetchText( url, params, charset, 0 );
	}

	public String getTextWithParams( String url, Map<String,String> headerParams )     throws IOException{
		// A null charset makes fetchText read with the platform default; the map is posted as form
		// fields.
		return getText( url, headerParams, null );
	}

	public String getTextWithCharset( String url, Charset charset )     throws IOException{
		HttpResponse response = openResponseDefault( url, true );

		StringBuffer sb = new StringBuffer( 4096 );
		BufferedReader br = new BufferedReader( new InputStreamReader( response.getInputStream(), charset ) );
		String line = "";
		while( ( line = br.readLine() ) != null ){
			// Each line, including the last, gets CRLF, so the original line endings are not
			// preserved.
			sb.append( line ).append( "\r\n" );
		}
		response.getInputStream().close();
		br.close();

		return sb.toString();
	}

	public byte[] downloadBytes( String urlStr ) throws IOException{

		URL url = new URL( urlStr );
		String protocol = url.getProtocol();
		// URLs with this protocol are read directly from the URL stream and skip the header and
		// proxy setup in createConnection.
		if( protocol.equalsIgnoreCase( "" ) ){
			return FileUtil.readBytes( url.openStream() );
		}

		HttpResponse response = openResponseDefault( urlStr, true );

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte data[] = new byte[1024];
		int len = 0;
		while( ( len = response.getInputStream().read( data, 0, 1024 ) ) != -1 ){
			bout.write( data, 0, len );
		}
		// Closes only the input stream; with readOnly true there is no writer.
		response.close();

		return bout.toByteArray();
	}

	public void setAuthHeader( String authHeader ){
		this.authHeader = authHeader;
	}

	public boolean downloadFollowingRedirects( File localFile, String url, ProgressListener listener, boolean resume )     throws IOException{

		// The first request is opened before the loop, so the loop only inspects status codes and
		// replaces the response on redirects.
		HttpResponse response = openResponseDefault( url, true );
		int responseCode = 0;

		// Follows at most 10 redirects.
		int count = 0;
		while( count++ < 10 ){
			responseCode = response.connection.getResponseCode();
			// On 302, 301 or 307 a new GET is opened to the URL in the redirect header. After 10
			// passes the current response is used whatever its code. For example, three redirects
			// end on the fourth pass with a 200, and writeResponseToFile rejects anything outside
			// 2xx.
			if( responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == 307 ){
				String redirectUrl = response.connection.getHeaderField( "" );
				response = openResponseDefault( redirectUrl, true );
			}else{
				break;
			}
		}

		return writeResponseToFile( localFile, response, listener, resume );
	}

	/**
	 * The response code is checked before the file is opened, so a non-2xx response leaves an
	 * existing file untouched.
	 */
	public boolean writeResponseToFile( File file, HttpResponse response, ProgressListener listener, boolean append ) throws NumberFormatException, IOException{
		int responseCode = response.connection.getResponseCode();
		if( responseCode < 200 || responseCode >= 300 ) return false;

		String contentLength = response.connection.getHeaderField( "" );
		long totalBytes = response.connection.getContentLength();
		// getContentLength returns an int and -1 when the length is unknown; a numeric header
		// parsed as a long replaces it, so sizes beyond the int range still compare correctly.
		if( contentLength != null && FileUtil.isNumeric( contentLength ) ) totalBytes = Long.parseLong( contentLength );

		// Open local file for writing and download the data.
		FileOutputStream fos = new FileOutputStream( file, append );
		BufferedOutputStream bos = new BufferedOutputStream( fos );

		// New bytes
		byte data[] = new byte[4096];
		int nBytes = 0;

		long currentSize = 0;
		// In append mode the count starts at the file's existing length. For example, 1000 bytes
		// on disk plus 500 read gives 1500, which is both the progress figure and the value
		// compared with totalBytes.
		if( append ) currentSize = file.length();

		try{
			boolean threadTerminator = true;
			while( ( nBytes = response.inputStream.read( data ) ) != -1 ){
				currentSize += nBytes;
				bos.write( data, 0, nBytes );

				// The listener returns false to abort the download.
				threadTerminator = ( listener == null ) ? true 
						: listener.onProgress( totalBytes, currentSize, nBytes );
				if( !threadTerminator ){
					// The listener asked to stop the download
					break;
				}
			}

		}finally{
			// Runs even when a read throws or the listener aborts, so the output file is always
			// flushed and closed.
			LoggingFW.log( 10000, this, "" + currentSize );
			bos.flush();
			bos.close();
			fos.close();
		}

		// An unknown length (0 or less) counts as success; otherwise the counts must match
		// exactly. For example, an abort after 2048 of 4096 bytes returns false.
		boolean done = totalBytes <= 0 ? true : ( totalBytes == currentSize );
		return done;
	}

	public String getTextTimed( String url, int timeout ) throws IOException{

		// A timeout of 0 or less leaves the connection's default read timeout in place, because
		// createConnection sets only positive values.
		HttpResponse response = openResponse( url, true, timeout );

		StringBuffer sb = new StringBuffer( 4096 );
		// No charset is given, so the platform default decodes the response.
		BufferedReader br = new BufferedReader( new InputStreamReader( response.getInputStream() ) );
		String line = "";
		while( ( line = br.readLine() ) != null ){
			sb.append( line ).append( "\r\n" );
		}
		response.getInputStream().close();
		br.close();

		return sb.toString();
	}

	/**
	 * 
	 * @param url Fetches the contents pointed to by the supplied URL. 
	 * @param headerParams These are sent as form parameters along the request. 
	 * @param charset The character set for reading the response. If null is supplied, the platform default is used. 
	 */
	public String fetchText( String url, Map<String,String> headerParams, String charset, int readTimeout ) throws IOException{
		// The parameters are posted as a form body; the default 120-minute read timeout applies
		// unless readTimeout is positive.
		HttpResponse response = sendRequest( url, headerParams, readTimeout );

		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		if( charset != null ){
			br = new BufferedReader( new InputStreamReader( response.getInputStream(), charset ) );
		}else{
			br = new BufferedReader( new InputStreamReader( response.getInputStream() ) );
		}
		String line = "";
		while( ( line = br.readLine() ) != null ){
			sb.append( line ).append( "\r\n" );
		}
		// Runs after the body is read and before closing, so a value found in the response header
		// becomes the auth header for this client's later requests.
		updateAuthFromResponse( response );
		br.close();
		response.close();

		return sb.toString();
	}

	private void updateAuthFromResponse( HttpResponse response ){
		// A null result leaves the current auth header unchanged.
		String val = getFileNameFromHeader( response.getConnection() );
		if( val != null ) authHeader = val;
	}

	public HttpResponse sendRequest( String url, Map<String,String> headerParams ) throws IOException{
		return sendRequest( url, headerParams, 0 );
	}

	public HttpResponse sendRequest( String url, Map<String,String> headerParams, int readTimeout ) throws IOException{

		HttpURLConnection connection = openConnection2( url, MODE_FORM );
		if( readTimeout > 0 ) connection.setReadTimeout( readTimeout );

		// The body must be written before getResponseCode, because HttpURLConnection refuses
		// output once the response is read. headerParams must not be null, since writeFormParams
		// iterates its key set.
		OutputStreamWriter writer = writeFormParams( connection, headerParams );
		HttpResponse response = new HttpResponse();

		// For codes of 400 and above the code is logged, and getInputStream below throws, so the
		// caller gets an IOException rather than a response.
		int responseCode = connection.getResponseCode();
		if( responseCode >= 400 ) LoggingFW.log( 30000, this, "" + url + "" + responseCode );
		response.connection = connection;
		response.statusCode = connection.getResponseCode();
		// Copied to the client so getStatusCode reports this call.
		statusCode = response.statusCode;
		response.inputStream = connection.getInputStream();
		// Stored so response.close() also closes the still-open request writer.
		response.writer = writer;
		return response;
	}

	/**
	 * Posts the form, then buffers the whole body in 1024-byte chunks before closing the response.
	 */
	public byte[] getBytes2( String url, Map<String,String> headerParams, int readTimeout ) throws IOException{

		HttpResponse response = sendRequest( url, headerParams, readTimeout );
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte data[] = new byte[1024];
		int len = 0;
		while( ( len = response.getInputStream().read( data, 0, 1024 ) ) != -1 ){
			bout.write( data, 0, len );
		}
		response.close();
		if( response.statusCode >= 400 )return "ERROR".getBytes();
		return bout.toByteArray();
	}

	/**
	 * Builds the body from each non-null entry, UTF-8 URL-encoding keys and values and joining
	 * them with the literal separators. It writes with the platform default charset and flushes
	 * but does not close; the writer is returned so HttpResponse can close it.
	 */
	private OutputStreamWriter writeFormParams( URLConnection connection, Map<String,String> headerParams ) throws IOException{

		Iterator<String> iter = headerParams.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		while( iter.hasNext() ){
			String key = iter.next();
			String value = headerParams.get( key );
			// A null value drops its key as well, so the field is absent rather than empty.
			if( value == null )continue;
			if( sb.length() > 0 ) sb.append( "" );
			sb.append( URLEncoder.encode( key, "UTF-8" ) );
			sb.append( "" ).append( URLEncoder.encode( value, "UTF-8" ) );
		}

		OutputStreamWriter osw = new OutputStreamWriter( connection.getOutputStream() );
		osw.write( sb.toString() );
		osw.flush();
		return osw;
	}

	/**
	 * Starts with a null auth header, so no auth header is sent until setAuthHeader or fetchText
	 * provides one.
	 */
	public HttpClient(){
	}

	/**
	 * Reads one response header and returns the first regex match within it; it returns null when
	 * the header is absent or empty or the match is empty.
	 */
	public static String getFileNameFromHeader( HttpURLConnection connection ){

		String val = connection.getHeaderField( "" );
		if( val == null || val.length() == 0 )return null;

		val = RegexUtils.findFirst( val, "" );
		if( val != null && val.length() > 0 )return val;
		return null;
	}

	/**
	 * Opens a connection to the supplied URL. 
	 * @param mode MODE_BINARY, MODE_FORM or MODE_GET
	 */
	public HttpURLConnection openConnection2( String url, int mode ) throws MalformedURLException, IOException{
		// Default read timeout of 120 minutes.
		return createConnection( url, mode, 7200000 );
	}

	/**
	 * Opens the connection object but sends nothing; the request goes out on the first
	 * getResponseCode, getInputStream or getOutputStream call.
	 */
	public HttpURLConnection createConnection( String url, int mode, int readTimeout )     throws MalformedURLException, IOException{

		url = resolveUrl( url );
		URL myUrl = new URL( url );
		HttpURLConnection httpConnection = (HttpURLConnection)myUrl.openConnection();

		// The default getters fall back to System.getProperty defaults, so they return non-null
		// unless a subclass overrides them.
		if( getProxyHost() != null && getProxyHost().trim().length() > 0 ){
			if( getProxyUser().length() > 0 && getProxyPassword().length() > 0 ){
				String user = getProxyUser();
				String pass = getProxyPassword();
				// User and password are joined and Base64-encoded from bytes in the platform
				// default charset.
				String proxyAuth = new String( Base64Codec.encode( new String( user + "" + pass ).getBytes() ) );
				httpConnection.setRequestProperty( "Proxy-Authorization", "" + proxyAuth );
			}
		}

		httpConnection.setDoInput( true );

		if( mode != MODE_GET ){
			// For GET requests, default to false, otherwise the setDoOutput() overrides the GET to a POST. This makes sense 
			// because if data is being posted to the server, one must indicate DoOutput(). 
			httpConnection.setDoOutput( true );
		}
		httpConnection.setUseCaches( false );
		httpConnection.setDefaultUseCaches( false );

		if( authHeader != null && authHeader.length() > 0 ) httpConnection.setRequestProperty( "", authHeader );

		// MODE_GET falls through both branches and sets no Content-Type.
		if( mode == MODE_BINARY ) httpConnection.setRequestProperty( "Content-Type", "application/octet-stream" );
		else if( mode == MODE_FORM ){
			httpConnection.setRequestProperty( "Content-Type", "" );
		}

		String userAgent = System.getProperty( USER_AGENT_PROPERTY, "" );
		if( userAgent.length() > 0 ) httpConnection.setRequestProperty( "", userAgent );

		// Additional request headers supplied through setHeader()
		if( requestHeaders.size() > 0 ){
			Iterator<String> keySet = requestHeaders.keySet().iterator();
			while( keySet.hasNext() ){
				String key = keySet.next();
				String value = requestHeaders.get( key );
				httpConnection.setRequestProperty( key, value );
			}
		}

		// Only positive values are applied; openConnection2 always passes 7200000.
		if( readTimeout > 0 ) httpConnection.setReadTimeout( readTimeout );
		return httpConnection;
	}

	/**
	 * The header is kept for every later connection from this client, not just the next one.
	 */
	public void setHeader( String key, String value ){
		requestHeaders.put( key, value );
	}

	/**
	 * Convenience method for retrieving the contents of supplied URL. 
	 * 
	 */
	public String getTextDefault( String url )     throws IOException{
		return getTextTimed( url, 7200000 );
	}

	/**
	 * Uses the same 7200000 read timeout as openConnection2.
	 */
	public HttpResponse openResponseDefault( String url, boolean readOnly ) throws IOException{
		return openResponse( url, readOnly, 7200000 );
	}

	public HttpResponse openResponse( String url, boolean readOnly, int readTimeout ) throws IOException{
		HttpURLConnection connection = createConnection( url, MODE_GET, readTimeout );

		OutputStreamWriter writer = null;

		if( !readOnly ){
			writer = new OutputStreamWriter( connection.getOutputStream() );
		}

		HttpResponse response = new HttpResponse();
		response.connection = connection;
		// This call sends the request; getInputStream below throws for codes of 400 and above.
		response.statusCode = connection.getResponseCode();
		statusCode = response.statusCode;
		response.inputStream = connection.getInputStream();

		response.writer = writer;

		return response;
	}

	public int getStatusCode(){
		return statusCode;
	}

	/**
	 * Sends a GET and returns a copy of the response headers with an extra entry holding the
	 * status code as a string. putAll runs afterwards, so a response header with the same key
	 * would replace that entry.
	 */
	public Map<String, List<String>> getHeaders( String url ) throws IOException{
		HttpURLConnection connection = openConnection2( url, MODE_GET );
		Map<String, List<String>> headerMap = connection.getHeaderFields();
		Map<String, List<String>> newMap = new HashMap<String, List<String>>();
		List<String> list = new ArrayList<String>();
		list.add( "" + connection.getResponseCode() );
		newMap.put( "", list );
		newMap.putAll( headerMap );
		// Disconnects only after the header map is copied.
		connection.disconnect();
		return newMap;
	}

	public String getAuthHeader(){
		return authHeader;
	}

}
