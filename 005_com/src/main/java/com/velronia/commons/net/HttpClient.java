/*
 * Fetches content with HttpURLConnection as text, bytes or headers, or streams it into a file.
 * Every request is built by createConnection, which adds proxy credentials from overridable hooks,
 * the stored cookie string, a content type chosen by request kind, an optional user agent and any
 * headers given to setHeader. open sends a request without a form and openPost writes a
 * URL-encoded form first. Both wrap the connection in HttpResponse and record its status in
 * lastResponseCode. The cookie field is state shared across calls on one instance: it can be set
 * at construction and is replaced after open and after the form variant of fetchText.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.CommonUtil;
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
import java.io.OutputStream;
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
 * A simple http client to retrieve content from a URL location. A cookie can be
 * kept for the session if needed. 
 * @see java.net.URLConnection
 */
public class HttpClient {

	public static final String USER_AGENT_PROPERTY = "velronia.http.user.agent";
	/**
	 * Applied to every connection this instance creates, and setting an existing key replaces its
	 * value.
	 */
	private Map<String, String> requestHeaders = new Hashtable<String, String>();
	private String cookie;
	/**
	 * Request kinds for createConnection. Only METHOD_GET leaves output disabled, and only
	 * TYPE_BINARY and FORM_POST set a Content-Type.
	 */
	public static final int TYPE_BINARY = 1, FORM_POST = 2, METHOD_GET = 3;
	/**
	 * Set by open and openPost only, so connect and fetchHeaders leave it unchanged.
	 */
	private int lastResponseCode;

	/**
	 * An open HTTP response together with its connection and streams
	 */
	public static class HttpResponse {
		private HttpURLConnection connection;
		private int responseCode;
		private InputStream inputStream;
		private OutputStreamWriter writer;
		
		public HttpURLConnection getConnection() {
			return connection;
		}
		public InputStream getInputStream() {
			return inputStream;
		}
		public OutputStreamWriter getWriter() {
			return writer;
		}            
		/**
		 * Closes the streams only; the connection itself is not disconnected.
		 */
		public void close() throws IOException {
			if (inputStream!=null){
				inputStream.close();
			}
			if (writer!=null){
				writer.close();
			}			
		}
	}
	
	public String readText(String address, Charset cs) throws IOException {
		HttpResponse conn = open(address, true);
		String line;
		
		StringBuffer buffer = new StringBuffer(4096);
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), cs));
		while ((line=reader.readLine())!=null){
			// Every line gets "\r\n" whatever ending it had, so "a\nb" becomes "a\r\nb\r\n".
			buffer.append(line).append("\r\n");
		}
		conn.getInputStream().close();
		reader.close();
		return buffer.toString();		
	}
	
	
	public String fetchText(String url) throws IOException {
		// 120 * 60 * 1000 = 7,200,000 ms.
		return fetchText(url, 120 * 60 * 1000);	//	Set timeout to 2 hours
	}

	/**
	 * Posts the given form to the given address and returns the response as bytes
	 */
	public byte[] fetchBytes(String address, Map<String, String> form, int timeout) throws IOException {
		HttpResponse res = openPost(address, form, timeout);
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int numRead = -1;
		// The whole body is buffered in memory, 1024 bytes per read.
		while ((numRead = res.getInputStream().read(buffer, 0, buffer.length)) != -1){
			baos.write(buffer, 0, numRead);
		}
		res.close();
		// The status is checked only after the body is read, and a status of 400 or above yields
		// the bytes of "ERROR" in place of the body.
		if (res.responseCode >= 400){
			return "ERROR".getBytes();
		}
		return baos.toByteArray();		
	}

	public byte[] fetchBytes(String address) throws IOException {
		//	A file URL is read directly from its stream
		URL url = new URL(address);
		// URLs of this protocol skip open, so no cookie, proxy or header settings apply to them.
		if (url.getProtocol().equalsIgnoreCase(unnamed.F.c(""))){
			return CommonUtil.readAllBytes(url.openStream());
		} else {
			HttpResponse res = open(address, true);
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int numRead = -1;
			while ((numRead = res.getInputStream().read(buffer, 0, buffer.length)) != -1){
				baos.write(buffer, 0, numRead);
			}
			res.close();
			return baos.toByteArray();		
		}
	}
	
	
	/**
	 * Downloads without appending to the file
	 * @see #downloadFile(File, String, ProgressListener, boolean)
	 */
	public boolean downloadFile(File file, String url, ProgressListener listener) throws IOException{
		return downloadFile(file, url, listener, false);
	}

	/**
	 * Downloads the given file from the given URL and write to the given location. If progress listener is not null, then 
	 * it will be used to report the progress. 
	 * 
	 * @param file The file where the downloaded content will be written to
	 * @param url The URL from which the file will be downloaded
	 * @param listener A progress listener to get incremental updates while the download is in progress
	 * @param append Whether the content is appended to the existing file
	 * @return Returns the success status
	 * @throws IOException
	 */
	public boolean downloadFile(File file, String url, ProgressListener listener, boolean append) throws IOException {
		HttpResponse res = open(url, true);
		String location = null;
		//	Follow up to 10 redirects
		int hops = 0;
		// Each hop opens a new request to the address in a response header. After 10 hops the last
		// response goes to saveResponse, which returns false for any status outside 2xx, so an
		// 11th redirect means failure.
		while (hops<10 && (res.connection.getResponseCode() == 301 || res.connection.getResponseCode() == 302 || res.connection.getResponseCode() == 307)){
			location = res.connection.getHeaderField(unnamed.F.c(""));
			res = open(location, true);
			hops++;
		}
		return saveResponse(file, res, listener, append);
	}

	public Map<String, List<String>> fetchHeaders(String url) throws IOException {
		// The request is sent only when the status is read, and the body is never read.
		HttpURLConnection conn = connect(url, METHOD_GET);
		
		Map<String, List<String>> responseHeaders = conn.getHeaderFields();
		
		Map<String, List<String>> newHeaders = new HashMap<>();
		List<String> header = new ArrayList<>();
		header.add(conn.getResponseCode()+"");
		// putAll runs afterwards, so a response header with this same key would replace the status
		// entry.
		newHeaders.put(unnamed.F.c(""), header);		// The response code is stored alongside the headers
		
		//	Append the response headers to the output headers
		newHeaders.putAll(responseHeaders);
		
		conn.disconnect();
		return newHeaders;
	}
	
	
	public String fetchText(String address, int timeout) throws IOException {
		HttpResponse conn = open(address, true, timeout);
		String line;
		
		StringBuffer buffer = new StringBuffer(4096);
		// Uses the platform default charset, while readText takes an explicit one.
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		while ((line=reader.readLine())!=null){
			buffer.append(line).append("\r\n");
		}
		conn.getInputStream().close();
		reader.close();
		return buffer.toString();		
	}
	
	/**
	 * createConnection calls this for every address, so a subclass can rewrite URLs here.
	 */
	protected String resolveUrl(String location){
		return location;
	}
	
	protected String proxyHost(){
		// The proxy hooks reread system properties on each call and default to "", which turns off
		// the proxy header.
		return System.getProperty(unnamed.F.c(""), "");
	}

	protected String proxyUser(){
		return System.getProperty(unnamed.F.c(""), "");
	}

	protected String proxyPassword(){
		return System.getProperty(unnamed.F.c(""), "");	
	}
	
	/**
	 * Returns true on success, false otherwise
	 */
	public boolean downloadFile(File file, String url, Map<String, String> form, int timeout) throws IOException {
		// Redirects are not followed here, and the file is overwritten.
		HttpResponse res = openPost(url, form, timeout);
		return saveResponse(file, res, null, false);
	}
	
	public boolean downloadFile(File file, String url) throws IOException {
		return downloadFile(file, url, null);
	}
	
	public String fetchText(String address, Map<String, String> form, String encoding) throws IOException {
		// With timeout 0, openPost leaves the two-hour read timeout that connect set.
		return fetchText(address, form, encoding, 0);
	}
	
	public String fetchText(String address, Map<String, String> form, String encoding, int timeout) throws IOException {
		HttpResponse res = openPost(address, form, timeout);
		String line;
		
		BufferedReader reader;
		StringBuffer buffer = new StringBuffer();
		
		// A null encoding means the platform default charset.
		if (encoding == null){
			reader = new BufferedReader(new InputStreamReader(res.getInputStream()));
		} else {
			reader = new BufferedReader(new InputStreamReader(res.getInputStream(), encoding));
		}
		
		while ((line=reader.readLine())!=null){
			buffer.append(line).append("\r\n");
		}
		// The stored cookie may be replaced with a value from this response.
		saveCookie(res);
		reader.close();
		res.close();
		return buffer.toString();
	}
	
	public String postText(String address, Map<String, String> form) throws IOException {
		return fetchText(address, form, null);
	}

	public void setHeader(String key, String value){
		requestHeaders.put(key, value);
	}
	
	public int getLastResponseCode() {
		return lastResponseCode;
	}
	
	public HttpClient(String cookie){
		this.cookie = cookie;
	}
	
	public HttpClient() {}

	public String getCookie(){
		return cookie;
	}

	public void setCookie(String cookie){
		this.cookie = cookie;
	}

	
	/**
	 * 
	 * @param address
	 * @param readOnly If true, then the connection will be used for reading the content only, no output stream is needed
	 * @throws IOException
	 */
	public HttpResponse open(final String address, boolean readOnly) throws IOException {
		return open(address, readOnly, 120 * 60 * 1000);	// Set timeout to 2 hours on read 
	}
	

	public HttpResponse open(final String address, boolean readOnly, int timeout) throws IOException {
		HttpURLConnection conn = createConnection(address, METHOD_GET, timeout);
		OutputStreamWriter out = null;
		if (!readOnly){
			// The writer is opened before getResponseCode because reading the status sends the
			// request.
			out = new OutputStreamWriter(conn.getOutputStream());
		}

		HttpResponse res = new HttpResponse();
		res.connection = conn;
		// getResponseCode sends the request and waits for the status line.
		res.responseCode = conn.getResponseCode();
		lastResponseCode = res.responseCode;
		res.inputStream = conn.getInputStream();
		res.writer = out;
		saveCookie(res);
		return res;		
	}

	public HttpResponse openPost(final String address, Map<String, String> form) throws IOException {
		// A timeout of 0 leaves the read timeout unset
		return openPost(address, form, 0);
	}

	public HttpResponse openPost(final String address, Map<String, String> form, int timeout) throws IOException {
		// connect sets a two-hour read timeout, and only a positive timeout replaces it.
		HttpURLConnection conn = connect(address, FORM_POST);
		if(timeout>0) {
			conn.setReadTimeout(timeout);
		}

		// The form must be written before getResponseCode, which sends the request.
		OutputStreamWriter out = writeForm(conn, form);

		HttpResponse res = new HttpResponse();
		res.connection = conn;
		res.responseCode = conn.getResponseCode();
		if(res.responseCode >= 400) {
			// This only logs; the status is still stored and returned.
			LoggingFW.log(30000, this, unnamed.F.c("") + address + unnamed.F.c("") + res.responseCode);
		}
		lastResponseCode = res.responseCode;
		res.inputStream = conn.getInputStream();
		res.writer = out;
		return res;		
	}	
	
	public HttpURLConnection connect(String address, int connType) throws MalformedURLException, IOException {
		// Read timeout of 2 hours
		return createConnection(address, connType, 120 * 60 * 1000);
	}

	public HttpURLConnection createConnection(String address, int type, int readTimeout) throws MalformedURLException, IOException {
		URL url = new URL(resolveUrl(address));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		// Allow authenticated proxies
		if(proxyHost()!=null && proxyHost().trim().length() > 0 && proxyUser().length() > 0 && proxyPassword().length() > 0) {
			String username = proxyUser();
			String password = proxyPassword();
			String encoded=new String(Base64FileUtil.encodeBase64(new String(username + unnamed.F.c("") + password).getBytes()));
			conn.setRequestProperty("Proxy-Authorization", unnamed.F.c("") + encoded);
		}
		
		conn.setDoInput(true);
		if (type != METHOD_GET){
			conn.setDoOutput(true);
		}
		
		// setDefaultUseCaches changes the default for URLConnections created later in the JVM, not
		// just this one.
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		if (cookie!=null && cookie.length() > 0){
			conn.setRequestProperty(unnamed.F.c(""), cookie);
		}
		// METHOD_GET sets no Content-Type.
		if (type == TYPE_BINARY){
			conn.setRequestProperty("Content-Type","application/octet-stream");
		} else if (type == FORM_POST){
			conn.setRequestProperty("Content-Type",unnamed.F.c(""));              		
		}
		String userAgent = System.getProperty(USER_AGENT_PROPERTY, "");
		if (userAgent.length() > 0){
			conn.setRequestProperty(unnamed.F.c(""), userAgent);
		}
		// Custom headers are applied last, so a setHeader with the same name as a built-in header
		// replaces it.
		if (requestHeaders.size()>0){
			Iterator<String> it = requestHeaders.keySet().iterator();
			while (it.hasNext()){
				String key = (String) it.next();
				String value = (String) requestHeaders.get(key);
				conn.setRequestProperty(key, value);
			}
		}		
		
		// A zero or negative timeout leaves the connection's default read timeout.
		if(readTimeout>0) {
			conn.setReadTimeout(readTimeout);
		}
		
		return conn;
	}
	
	/**
	 * Writes the form URL-encoded to the connection's output stream
	 */
	private OutputStreamWriter writeForm(URLConnection conn, Map<String, String> form) throws IOException {
		// Entries with null values are dropped. Each key and value is URL-encoded in UTF-8, and
		// pairs are joined with the encoded separator. An empty form writes an empty body.
		Iterator<String> it = form.keySet().iterator();
		String key, value;
		StringBuffer buffer = new StringBuffer();
		while (it.hasNext()){
			key = (String) it.next();
			value = (String) form.get(key);	
			
			if (value == null){
				continue;
			}
			
			if (buffer.length() > 0){
				buffer.append(unnamed.F.c(""));
			}
			buffer.append(URLEncoder.encode(key, "UTF-8")).append(unnamed.F.c("")).append(URLEncoder.encode(value, "UTF-8"));
		}
		// The writer stays open and is returned so that HttpResponse.close can close it.
		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
		writer.write(buffer.toString());
		writer.flush();
		return writer;
	}
	
	/**
	 * Returns null if the header is missing or empty or the pattern finds nothing; otherwise it
	 * returns the first match.
	 */
	public static String getFileName(HttpURLConnection conn){
		String invalid = null;
		String s = conn.getHeaderField(unnamed.F.c(""));
		if (s == null || s.length() == 0){
			return invalid;
		}
		s = RegexUtil.findFirstText(s, unnamed.F.c(""));
		if (s != null && s.length() > 0){
			return s;
		} else {
			return invalid;
		}
	}
	
	private void saveCookie(HttpResponse res){
		String cookie;
		// A null result keeps the earlier cookie.
		if ((cookie = getFileName(res.getConnection()))!=null){
			this.cookie = cookie;
		}
	}

	
	public boolean saveResponse(File file, HttpResponse res, ProgressListener listener, final boolean append) throws NumberFormatException, IOException {
		boolean success = true;
		
		// Any status outside 200–299 returns false before the file is opened, so the file is
		// neither created nor changed.
		if (res.connection.getResponseCode() >= 200 && res.connection.getResponseCode() < 300){
		}else{
			return false;
		}
		String length = res.connection.getHeaderField(unnamed.F.c(""));
		// getContentLength returns -1 when the length is unknown, and a numeric header value
		// overrides it.
		long lengthVal = res.connection.getContentLength();
		if (length!=null && CommonUtil.isNumber(length)){
			lengthVal = Long.parseLong(length);
		}
		
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file, append));
		long numBytes = 0;
		if (append){
			// When appending, the count starts at the file's current size, so both the listener
			// totals and the final comparison include bytes already on disk.
			numBytes = file.length();
		}
		int numRead = 0;
		byte[] buffer = new byte[4096];
		try {
			while ((numRead = res.inputStream.read(buffer)) != -1){
				numBytes += numRead;
				out.write(buffer, 0, numRead);
				if (listener!=null){
					// A listener returning false stops the download, and the result is false when
					// the expected length is known and was not reached.
					if (!listener.onProgress(lengthVal, numBytes, numRead)){
						break;
					}
				}                 
			}
		} catch (IOException ioe){
			// The finally block still flushes and closes the file before the exception reaches the
			// caller.
			throw ioe;
		} finally {
			LoggingFW.log(10000, this, unnamed.F.c("") + numBytes);		        
			out.flush();
			out.close();
			// A length of zero or less is treated as unknown, so any number of received bytes
			// counts as success.
			if (lengthVal > 0 && lengthVal != numBytes){
				success = false;
			}
		}
		
		// The Content-Length header is compared with the number of received
		// bytes to check the download has finished. 
		return success;
	}
}
