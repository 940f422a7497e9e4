/*
 * Sends HTTP GET and form-encoded POST requests through HttpURLConnection and returns the answer
 * as a string, a byte array or a file on disk. Every request is built by
 * getConnectionToServerWithTimeout, which adds proxy credentials from system properties, the
 * stored session cookie, a content type chosen by request kind, an optional user agent and any
 * headers given to addRequestHeader. getUrl and postUrl then fire the request and wrap the open
 * response in an HttpPostHolder, which the reading helpers drain and close. An instance keeps
 * sessionId, lastResponseCode and customHeaders across calls, so later requests carry the cookie
 * and headers of earlier ones.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;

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

public class HttpPostAndGetRoutines { 

  /**
   * System property key; when its value is non-empty it is sent as the user-agent header on every
   * connection this class builds.
   */
  public static final String VELRONIA_HTTP_USER_AGENT = "velronia.http.user.agent";
  /**
   * Request kinds passed as reqType: GET leaves doOutput off, BINARY sends an octet-stream content
   * type, POST sends a UTF-8 form-urlencoded content type.
   */
  public static final int BINARY_REQUEST = 1;
  public static final int POST_REQUEST = 2;
  public static final int GET_REQUEST = 3;

  /**
   * Non-static inner class, so each holder belongs to an enclosing instance; only getUrl and
   * postUrl create one, setting its private fields directly.
   */
  public class HttpPostHolder {
    private InputStream input;
    private OutputStreamWriter output;
    private HttpURLConnection connection;
    private int respondCode;
    
    /**
     * Closes the response stream and, when present, the request writer, which is null for strict
     * GETs; the connection itself is not disconnected.
     */
    public void close() throws IOException {
      if (input != null) {
        input.close();
      }
      if (output != null) {
        output.close();
      }
    }
    public HttpURLConnection getConnection() {
      return connection;
    }
    public InputStream getInput() {
      return input;
    }
    public OutputStreamWriter getOutput() {
      return output;
    }    
    
  }
  
  /**
   * Holds the whole "JSESSIONID=value" token and is sent verbatim as the Cookie header.
   */
  private String sessionId; 
  private int lastResponseCode;
  /**
   * Hashtable rejects null names or values with NullPointerException; adding a name again replaces
   * its earlier value.
   */
  private Map<String, String> customHeaders = new Hashtable<String, String> ();
  
  public HttpPostAndGetRoutines() {
  }
  
  public void addRequestHeader(final String name, final String value) {
	  customHeaders.put(name, value);
  }
  
  /**
   * Lets a new instance reuse a session, for example the value from another instance's
   * getSessionId.
   */
  public HttpPostAndGetRoutines(String previousSessionId) {
    sessionId = previousSessionId;
  }

  
  /**
   * Returns false without opening or truncating the file when the status is outside 200–299. The
   * expected size comes from X-SynContentLength when it is a valid long, else Content-Length,
   * which is -1 when unknown. The result is true when no size is known, otherwise only when the
   * byte count equals it, so a listener cancelling early normally yields false.
   */
  public boolean downloadFile(final File outputFile, final HttpPostHolder answerHolder, final HttpPostAndGetListener listener, final boolean append) throws NumberFormatException, IOException {
    /** Check response code **/
    if (answerHolder.connection.getResponseCode() < 200 || answerHolder.connection.getResponseCode() >= 300) {
      return false;
    }
    
    /** Check if X-SynContentLength is set **/
    String xContentLength = answerHolder.connection.getHeaderField("X-SynContentLength");
    long contentLength = answerHolder.connection.getContentLength();
    // The custom header is parsed as a long, so sizes beyond getContentLength's int range can
    // still be checked.
    if (xContentLength != null && TGlob.isValidLong(xContentLength)) {
      contentLength = Long.parseLong(xContentLength);
    }

 
    // With append false an existing file is truncated.
    FileOutputStream fos = new FileOutputStream(outputFile, append);
    BufferedOutputStream bfOutput = new BufferedOutputStream(fos);
    long totalBytesReadSoFar = 0;
    if (append) {
      // When resuming, the count includes the bytes already on disk: 1000 bytes on disk plus 500
      // read gives 1500, compared with the full expected size.
      totalBytesReadSoFar = outputFile.length();
    }    
   
    boolean result = false;
    try {
      byte[] data = new byte[4096];
      int bytesRead;

      while ((bytesRead = answerHolder.input.read(data)) != -1) {
        totalBytesReadSoFar += bytesRead;

        bfOutput.write(data, 0, bytesRead);

        /** If there's a listener, tell it about the update **/
        if (listener != null) {
          // The listener gets the expected total, the running total and this chunk's size;
          // returning false stops the loop.
          boolean shouldCancel = !listener.downloadStatusUpdate(contentLength, totalBytesReadSoFar, bytesRead);
          if (shouldCancel) {
            break;
          }
        }
      }
    } catch (IOException e) {
    	throw e;
    } finally {
      /** Compare file size to content-length **/
      LoggingFW.log(10000, this, "Total bytes download: " + totalBytesReadSoFar);

      // Streams are flushed and closed in finally even on an IOException, which still propagates
      // after the result is set.
      bfOutput.flush();
      bfOutput.close();
      fos.close();    

      // Example: no size header gives -1, so any completed read counts as success; an expected
      // size of 2048 with 2000 bytes written gives false.
      if (contentLength <= 0) {
        result = true;
      } else {
        result = contentLength == totalBytesReadSoFar;
      }
    }
    
    
    return result;    
  }
  

  public boolean downloadFile(final File outputFile, final String serverUrl) throws IOException {
	  return downloadFile(outputFile, serverUrl, null);
  }
  
  
  public boolean downloadFile(final File outputFile, final String serverUrl, HttpPostAndGetListener listener) throws IOException {
	  return downloadFile(outputFile, serverUrl, listener, false);
  }
  
  public boolean downloadFile(final File outputFile, final String serverUrl, HttpPostAndGetListener listener, boolean append) throws IOException {
    /** Do a get to determine if there's a redirect **/
    HttpPostHolder answerHolder = getUrl(serverUrl, true);
    // Follows at most 10 redirects (301, 302, 307) by requesting the Location header again; if the
    // 10th answer still redirects, its non-2xx code makes the download return false.
    for (int i = 0; i < 10; i++) {
      int responseCode = answerHolder.connection.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
          responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
          responseCode == 307) {
        String newLocation = answerHolder.connection.getHeaderField("Location");
        answerHolder = getUrl(newLocation, true);        
      } else {
        break;
      }
    }
       
    return downloadFile(outputFile, answerHolder, listener, append);
  }

  /**
   * Posts the parameters and streams the answer into the file, overwriting it, with no progress
   * listener.
   */
  public boolean downloadFileViaPost(final File outputFile, final String serverUrl, final Map<String, String> parameters, final int timeout) throws IOException {
    HttpPostHolder holder = postUrl(serverUrl, parameters, timeout);
    
    return downloadFile(outputFile, holder, null, false);
  }
  
  /**
   * Keeps the previous sessionId when the response carries no JSESSIONID.
   */
  private void extractSessionCookie(HttpPostHolder pHolder) {
    String candidate = extractSessionCookie(pHolder.getConnection());
    if (candidate != null) {
      sessionId = candidate;
    }
    
  }
  public static String extractSessionCookie(HttpURLConnection conn) {
	    // getHeaderField returns only the last Set-Cookie value when the server sends several.
	    String cookie = conn.getHeaderField("Set-Cookie");
	    if (cookie == null || cookie.length() == 0) {
	      return null;
	    }
	    // The pattern takes the name and value up to the first space or semicolon, so attributes
	    // such as Path are left out.
	    String candidate = MatchingEngine.extract(cookie, "JSESSIONID=[^ ;]*");
	    if (candidate != null && candidate.length() > 0) {
	      return candidate;
	    } 
	    return null;
  }

  public HttpURLConnection getConnectionToServer(String serverUrl, int reqType) throws MalformedURLException, IOException {
	  // 2 * 60 * 60 * 1000 = 7,200,000 ms, a two-hour read timeout.
	  return getConnectionToServerWithTimeout(serverUrl, reqType, 2* 60 * 60 * 1000);
  }
  
  
  /**
   * Builds the connection without sending anything; the request goes out when a caller asks for a
   * stream or the response code. A timeout of zero or less leaves the platform's default read
   * timeout; no connect timeout is set.
   */
  public HttpURLConnection getConnectionToServerWithTimeout(String serverUrl, int reqType, int timeout) throws MalformedURLException, IOException {
    URL myUrl = null;
    HttpURLConnection connection = null;

    // transformUrl is a hook that lets subclasses rewrite the URL before it is opened.
    myUrl = new URL(transformUrl(serverUrl));
    connection = (HttpURLConnection) myUrl.openConnection();
  
    // The header is added only when proxy host, user and password are all non-empty; it is Basic
    // auth, Base64 of "user:password" in the platform default charset.
    if (getProxyHost() != null && getProxyHost().trim().length() > 0 && 
        getProxyUser().length() > 0 && getProxyPassword().length() > 0) {
      String userName =  getProxyUser();
      String password =  getProxyPassword();
      
      String encodedString = new String(java.util.Base64.getEncoder().encode (new String(userName + ":" + password).getBytes()));
      String authString = "Basic " + encodedString;      
      connection.setRequestProperty ("Proxy-Authorization", authString);
    }    
    connection.setDoInput(true);
    // doOutput stays off for GET, so the request method stays GET; turning it on lets callers
    // write a body.
    if (reqType != GET_REQUEST) {
      connection.setDoOutput(true);
    }
    connection.setUseCaches(false);
    connection.setDefaultUseCaches(false);

    /** Set the session, if any **/
    if (sessionId != null && sessionId.length() > 0) {
      connection.setRequestProperty("Cookie", sessionId);
    }
    if (reqType == BINARY_REQUEST) {
      connection.setRequestProperty("Content-Type", "application/octet-stream");
    } else if (reqType == POST_REQUEST){
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
    }
    
    final String velroniaUserAgent = System.getProperty(HttpPostAndGetRoutines.VELRONIA_HTTP_USER_AGENT, "");
    if (velroniaUserAgent.length() > 0) {
    	connection.setRequestProperty("user-agent", velroniaUserAgent);
    }
    
    // Add any custom headers
    if (customHeaders.size() > 0) {
    	Iterator<String> iter = customHeaders.keySet().iterator();
    	while (iter.hasNext()) {
    		String name = iter.next();
    		String value = customHeaders.get(name);
    		connection.setRequestProperty(name, value);
    	}
    }
    if (timeout > 0) {
    	connection.setReadTimeout(timeout);
    }
    
    return connection;
    
  }
  

  public byte[] getGetAsByteArray(String serverUrl) throws IOException {
    URL fileTester = new URL(serverUrl);
    // file: URLs are read directly without HTTP, so lastResponseCode is left unchanged on that
    // path.
    if (fileTester.getProtocol().equalsIgnoreCase("file")) {
      return TGlob.inputStreamToBytes(fileTester.openStream());
    } 
    
    // Strict GET; the body is copied in 1 KB chunks and the holder closed before returning.
    HttpPostHolder pHolder = getUrl(serverUrl, true);
    
    ByteArrayOutputStream holder = new ByteArrayOutputStream();
    int bytesRead;
    byte[] buffer = new byte[1024];

    /** Read from the socket **/
    while ((bytesRead = pHolder.getInput().read(buffer, 0, 1024)) != -1) {
      holder.write(buffer, 0, bytesRead);
    }
    pHolder.close();
    return holder.toByteArray();
  }
  
  
  /**
   * Proxy settings are read from system properties on each connection; protected so subclasses can
   * supply other values.
   */
  protected String getProxyHost() {
	  return System.getProperty("http.proxyHost", "");
  }

  public int getLastResponseCode() {
    return lastResponseCode;
  }
  
  protected String getProxyPassword() {
	  return System.getProperty("velronia.http.proxy.pwd", "");
  }
  
  protected String getProxyUser() {
	  return System.getProperty("velronia.http.proxy.user", "");
  }
  
  /** Returns the session ID, if any **/
  public String getSessionId() {
    return sessionId;
  }

  public Map<String, List<String>> getHeaders(String serverUrl) throws IOException{
  	// getHeaderFields maps the status line under a null key, which the HashMap copy keeps.
  	HttpURLConnection connection = getConnectionToServer(serverUrl, HttpPostAndGetRoutines.GET_REQUEST);
  	Map<String, List<String>> orgHeaders = connection.getHeaderFields();
  	Map<String, List<String>> headers = new HashMap<String, List<String>>();
  	List<String>resCode = new ArrayList<String>();
  	// The status is stored as a one-item list under "xx-response-code" before putAll, so a server
  	// header of that name would replace it.
  	resCode.add("" + connection.getResponseCode());
  	headers.put("xx-response-code", resCode);
  	headers.putAll(orgHeaders);
  	connection.disconnect();
      return headers;
      
  }
  
  public HttpPostHolder getUrl(String serverUrl, boolean strictGet) throws IOException {
	  return getUrl(serverUrl, strictGet, 2 * 60 * 60 * 1000); // 2 hours default timeout
  }
  
  /**
   * getResponseCode sends the request, and lastResponseCode is stored before getInputStream, which
   * throws for statuses of 400 and above; after such an exception getLastResponseCode still
   * reports the error status.
   */
  public HttpPostHolder getUrl(String serverUrl, boolean strictGet, int readTimeout) throws IOException {
    HttpURLConnection connection = getConnectionToServerWithTimeout(serverUrl, HttpPostAndGetRoutines.GET_REQUEST, readTimeout);
    OutputStreamWriter wr = null;
    if (!strictGet) {
      wr = new OutputStreamWriter(connection.getOutputStream());
    }

    HttpPostHolder answer = new HttpPostHolder();
    answer.connection = connection;
    answer.respondCode = connection.getResponseCode();
    lastResponseCode = answer.respondCode;
    answer.input = connection.getInputStream();
    answer.output = wr;
    
    return answer;
  }
  
  public String getUrlAsString(String serverUrl) throws IOException {
	  return getUrlAsString(serverUrl, 2 * 60 * 60 * 1000);
  }
  
  /**
   * Lines are rejoined with "\r\n" whatever the server used, so a non-empty result always ends
   * with CRLF; bytes are decoded with the platform default charset.
   */
  public String getUrlAsString(String serverUrl, int readTimeout) throws IOException {
    HttpPostHolder holder = getUrl(serverUrl, true, readTimeout);
    StringBuffer buffer = new StringBuffer(4096);
    BufferedReader rd =
      new BufferedReader(new InputStreamReader(holder.getInput()));

    String line;
    while ((line = rd.readLine()) != null) {
      buffer.append(line).append("\r\n");
    }
    holder.getInput().close();
    rd.close();
    
    return buffer.toString();    
  }  

  /**
   * Same line handling as above but decoded with the given charset and using the two-hour default
   * timeout.
   */
  public String getUrlAsString(String serverUrl, Charset cSet) throws IOException {
	    HttpPostHolder holder = getUrl(serverUrl, true);
	    StringBuffer buffer = new StringBuffer(4096);
      BufferedReader rd =
		      new BufferedReader(new InputStreamReader(holder.getInput(), cSet));

	    String line;
	    while ((line = rd.readLine()) != null) {
	      buffer.append(line).append("\r\n");
	    }
	    holder.getInput().close();
	    rd.close();
	    
	    return buffer.toString();    
  }
  
  
  public HttpPostHolder postUrl(String serverUrl, Map<String, String> parameters) throws IOException {
    // With 0, postUrl leaves the two-hour read timeout already set by getConnectionToServer.
    return postUrl(serverUrl, parameters, 0); // 0 = no timeout specified
  }

  public HttpPostHolder postUrl(String serverUrl, Map<String, String> parameters, int timeout) throws IOException{

    HttpURLConnection connection = getConnectionToServer(serverUrl, HttpPostAndGetRoutines.POST_REQUEST);
    if (timeout > 0) {
    	connection.setReadTimeout(timeout);
    }
    // Parameters must be written before getResponseCode, because once the response is requested
    // the body can no longer be sent.
    OutputStreamWriter wr = writeHttpPostParameters(connection, parameters);    
    HttpPostHolder answer = new HttpPostHolder();
    
    int responseCode = connection.getResponseCode();
    // Status 400 and above is logged before getInputStream is called.
    if (responseCode >= 400) {
    	LoggingFW.log(30000, this, "Unable to fetch " + serverUrl + ". Response code: " + responseCode);
    }
    
    answer.connection = connection;
    answer.respondCode = connection.getResponseCode();
    lastResponseCode = answer.respondCode;
    answer.input = connection.getInputStream();
    answer.output = wr;    
    
    return answer;    
  }
  
  /**
   * Returns the server's response as byte array. 
   * @param serverUrl URL to read 
   * @param parameters Post parameters
   * @return Server's response as byte array. Returns the String "ERROR" in byte array if response code is >= 400
   * @throws IOException
   */
  public byte[] postUrlAsByteArray(String serverUrl, Map<String, String> parameters, int timeout) throws IOException {
    HttpPostHolder pHolder = postUrl(serverUrl, parameters, timeout);

    ByteArrayOutputStream holder = new ByteArrayOutputStream();
    int bytesRead;
    byte[] buffer = new byte[1024];

    /** Read from the socket **/
    while ((bytesRead = pHolder.getInput().read(buffer, 0, 1024)) != -1) {
      holder.write(buffer, 0, bytesRead);
    }
    pHolder.close();
    
    if (pHolder.respondCode >= 400) {
    	return "ERROR".getBytes();
    } 
    return holder.toByteArray();
  }  
  
  public String postUrlAsString(String serverUrl, Map<String, String> parameters) throws IOException{
	return postUrlAsString(serverUrl, parameters, null);
  }    
  
  public String postUrlAsString(String serverUrl, Map<String, String> parameters, String charset) throws IOException{
	  return postUrlAsString(serverUrl, parameters, charset, 0);
  }
  
  public String postUrlAsString(String serverUrl, Map<String, String> parameters, String charset, int timeout) throws IOException{
    HttpPostHolder pHolder = postUrl(serverUrl, parameters, timeout);
    
    StringBuffer buffer = new StringBuffer();
    BufferedReader rd;
    
    // A null charset decodes with the platform default.
    if (charset != null) {
    	rd = new BufferedReader(new InputStreamReader(pHolder.getInput(), charset));
    } else {
    	rd = new BufferedReader(new InputStreamReader(pHolder.getInput()));
    }
    String line;
    while ((line = rd.readLine()) != null) {
      buffer.append(line).append("\r\n");
    }
    
    // Only this method updates sessionId from the response, after the body has been read, so later
    // requests on this instance send that cookie.
    extractSessionCookie(pHolder);
    rd.close();
    pHolder.close();
    return buffer.toString();
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Returns the URL unchanged; subclasses may override.
   */
  protected String transformUrl(String serverUrl) {
    return serverUrl;
  }
  
  /**
   * Skips entries whose value is null and joins the rest as UTF-8 URL-encoded name=value pairs
   * with "&" in map iteration order, e.g. {a="x y", b=null} gives "a=x+y". The writer is flushed
   * but left open and returned so the holder can close it.
   */
  private OutputStreamWriter writeHttpPostParameters(URLConnection connection, Map<String, String> parameters) throws IOException {

    Iterator<String> params = parameters.keySet().iterator();
    StringBuffer paramString = new StringBuffer();

    while (params.hasNext()) {
      String oneParam = params.next();
      String oneValue = parameters.get(oneParam);
      if (oneValue == null) {
        continue;
      }
      
      if (paramString.length() > 0) {
        paramString.append("&");
      }
      paramString.append(URLEncoder.encode(oneParam, "UTF-8")).append("=").append(URLEncoder.encode(oneValue, "UTF-8"));
    }

    // Send data
    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
    wr.write(paramString.toString());
    wr.flush();
    return wr;
  }

}
