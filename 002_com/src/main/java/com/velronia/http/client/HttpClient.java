/*
 * Sends HTTP requests through a Connection2 (created as a SocketConnection), follows redirects up
 * to a depth limit, and reads status, headers and bodies. The instance methods open, connect and
 * fetch all go through connectWithRedirects. It builds a new connection for each hop, calls
 * beforeConnect, applies proxy settings from system properties, sends the request and stores the
 * response headers. The last hop's connection stays in the field, so the status, header and body
 * getters read whatever the most recent request left there. The static helpers each create their
 * own client with a fixed timeout to fetch bytes or page text, or to download a file with progress
 * reports.
 */
package com.velronia.http.client;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.http.client.impl.SocketConnection;
import com.velronia.task.RangeListener;
import com.velronia.util.FileDigest;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Generic HTTP client that follows redirects, applies proxy settings from system properties
 * and offers helpers for fetching text, bytes and files.
 */
public class HttpClient  {
    /**
     * The current connection, replaced on every request and on each redirect hop; it is null until
     * the first request, which is why getStatusCode, getHeaderValue and getContentLength check it.
     */
    protected Connection2 connection;
    protected InputStream inputStream = null;
    /**
     * Shared by all requests of this client, so timeouts set by a constructor or by
     * fetchTextWithTimeout stay in force for later calls, and proxy settings added by
     * configureProxy accumulate here.
     */
    protected RequestOptions options = new RequestOptions();
    protected static String userAgent = null; 
    private static final String emptyString = "";

    /**
     * Headers of the last response, which is the final hop when redirects were followed;
     * fetchAndCollectHeaders reads them.
     */
    protected Header2[] responseHeaders;
	/**
	 * Manual run of the static and instance fetch paths; the same client is reused after close for
	 * a text fetch and then an open.
	 */
	public static void main(String[] argv) {
		HttpClient c = new HttpClient(5000);
		c.options.setReadTimeout(5000);
		try {
			byte[] bb = HttpClient.fetchBytes(StringDecoder.decode(""));
			FileUtils.writeFile(StringDecoder.decode(""), bb);
		} catch (ErrorCodeException e) {
			e.printStackTrace();
		}
		c = new HttpClient(5000);
		try {
			String s = c.fetch(StringDecoder.decode(""), true, null);
			System.out.println(s);
			c.close();
			
			s = c.getText(StringDecoder.decode(""));
			System.out.println(s);
			c.close();
			
			c.open(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("")+c.connection.getUrl().getSpec()+
					StringDecoder.decode("")+c.connection.getStatusLine());
			Header2[] hh = c.connection.getResponseHeaders();
			for (int i=0; i<hh.length; i++) { System.out.print(hh[i].toString()); }
			c.close();
		} catch (ErrorCodeException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Starts the redirect chain at depth 0 and sends the cookie again on every hop.
     */
    public void connect(String link, String cookie) throws ErrorCodeException  {
        connectWithRedirects(link, 0, cookie);
    }
    
    /** Downloads the link into the file, then compares the file digest with the text fetched from urlWithContent */
    public static boolean fileMatchesContent(File file, String link, String urlWithContent) {
        // A failed download returns false before any content is fetched.
        if (isFileDownloaded(file, link)) {
        	try {
        		String content = fetchPageText(urlWithContent);
        		// Null or empty content text counts as a mismatch.
        		if (content != null && content.length() > 0) {
        			String digest = FileDigest.digest(file);
        			if (digest == null) return false;
        			// Letter case and surrounding whitespace are ignored, so digest text that
        			// differs only in case or by a trailing newline still matches.
        			return digest.trim().equalsIgnoreCase(content.trim());
        		} return false;
        	} catch (ErrorCodeException e) { 
        		// Fetch errors are logged and reported as a mismatch instead of being thrown.
        		LoggingFW.log(40000, emptyString, StringDecoder.decode("")+link+StringDecoder.decode("")+e.getMessage());
        		return false;
        	} 
        }
        return false; 
    }
    
    /** To capture binary content, like images */
    public static byte[] fetchBytes(String link) throws ErrorCodeException {
        HttpClient g = new HttpClient(10000); int contentLength = 0; byte[] pp = null;
        try {
            g.open(link); contentLength = g.getContentLength();
            int status = g.getStatusCode();
            // Statuses above 300 are errors; 300 itself and 2xx pass, and the status is that of
            // the final hop because open has already followed redirects.
            if (status > 300) throw new ErrorCodeException(StringDecoder.decode("")+link+StringDecoder.decode("")+status);
            pp = g.connection.getBody();
            // The body must have exactly the announced number of bytes only when a positive length
            // is present; a length of 0 or a missing header skips the check.
            if (contentLength > 0) if (contentLength != pp.length) throw new ErrorCodeException(StringDecoder.decode("")+contentLength+StringDecoder.decode("")+pp.length+StringDecoder.decode("")+link);
        } catch (Exception e) { throw new ErrorCodeException(e.getMessage()); }
        return pp;     
    }
    
    /**
     * Download a file to local file system
     * @param file      				the local file where the contents are to be written to
     * @param link      				the location (web path) from where the file is to be downloaded. 
     * @param error     				out parameter that will contain the error message, if any. 
     * @param progressReportListener 	for reporting download progress 
     * @return true if download is success, false on failure
    */
    public static boolean downloadToFile(File file, String link, StringBuffer error, RangeListener progressReportListener) {
    	try {
    		HttpClient client = new HttpClient(60000); 
    		// The status checked is that of the final redirect hop.
    		client.open(link); int status = client.getStatusCode(),fileSize;
    		if (status >= 200 && status < 300) {
    			fileSize = client.getContentLength();
    			// A negative length is clamped to 0, which also disables the short-download check
    			// further down.
    			if (fileSize < 0) fileSize = 0;
    			InputStream is = client.getInputStream();  
    			BufferedInputStream bis = new BufferedInputStream(is);
    			FileOutputStream fos = new FileOutputStream(file);
    			BufferedOutputStream bos = new BufferedOutputStream(fos);
    			int b, downloadedSize = 0; byte[] ba = new byte[4096]; long blockCounter = 0; 
    			while((b = bis.read(ba)) != -1 ) { 
    				downloadedSize += b; bos.write(ba, 0, b); blockCounter++;
    				// Progress is reported once per 15 reads of at most 4096 bytes each, so at
    				// most every 61440 bytes.
    				if (progressReportListener != null && blockCounter%15 == 0) {
    					progressReportListener.onRange(fileSize, downloadedSize);
    				}
    			} LoggingFW.log(10000, emptyString, StringDecoder.decode("")+downloadedSize);
    			bos.flush(); 
    			bos.close();
    			fos.close();
    			client.close();
    			if (progressReportListener != null) {
    				// The last report passes the downloaded size as both total and progress, so
    				// the listener sees completion even when the size was unknown.
    				progressReportListener.onRange(downloadedSize, downloadedSize);
    			}
    			// Only a body shorter than announced fails; the written file is left on disk in
    			// that case. Example: announced 1000, received 900 gives false.
    			if (downloadedSize < fileSize) { 
    				if (error != null) error.append(StringDecoder.decode("")+fileSize+StringDecoder.decode("")+downloadedSize); 
    				return false; 
    			}
    			return true;
    		} else { 
    			// A non-2xx status records the status and falls through to return false.
    			if (error != null) error.append(StringDecoder.decode("")+client.getStatusCode()+StringDecoder.decode("")); 
    		}
    	} catch (ErrorCodeException e) { 
    		// Request and IO failures are both logged and recorded with the file name, then end in
    		// false.
    		LoggingFW.log(30000, emptyString, StringDecoder.decode("")+file.getName()+StringDecoder.decode("")+e.getMessage()); 
    		if (error != null) error.append(StringDecoder.decode("")+file.getName()+StringDecoder.decode("")+e.getMessage());  	
    	} catch (IOException e) { 
    		LoggingFW.log(30000, emptyString, StringDecoder.decode("")+file.getName()+StringDecoder.decode("")+e.getMessage()); 
    		if (error != null) error.append(StringDecoder.decode("")+file.getName()+StringDecoder.decode("")+e.getMessage());  	
    	} return false;
    }
    
    protected void setProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
        // An empty or null host leaves the proxy settings untouched.
        if (proxyHost != null && proxyHost.length() != 0) {
               options.getProxy().setAddress(proxyHost, proxyPort);
               // Credentials are added only for a non-empty user name; the password may still be
               // null.
               if (proxyUser != null && proxyUser.length() > 0) {
                   CookieValue cv = new CookieValue(proxyUser, proxyPass);
                   options.getCredentials().addCredentials(null, null, cv);
               }
        }
    }
    
    /** Value of a response header of the current connection, or an empty string */
    public String getHeaderValue() {
    	// Empty string when no request has been made or the header is absent.
    	if (connection != null && connection.getResponseHeader("") != null) 
    		return connection.getResponseHeader("").getValue();
    	return emptyString;
    }
    
    /** Simplest way to get a String from an URL */
    public String getText(String url) throws ErrorCodeException {
        // No content-type check and no cookie.
        return fetch(url, false, null);
    }
    
    /** Simplest way to get byte[] from an URL */
    public byte[] getBytes(String url) throws ErrorCodeException {
        try {
            open(url); byte[] ba;
            // The body is read only when the header is present and its value starts with the given
            // prefix; otherwise null is returned even though the connection was opened.
            if (connection.getResponseHeader("") != null && connection.getResponseHeader("").getValue().startsWith("")) { 
                ba = connection.getBody();
            } else ba = null;
            return ba;
        } catch (Exception e) { 
        	throw new ErrorCodeException(StringDecoder.decode("")+url+StringDecoder.decode("")+e.getMessage()); 
        }
    }
    
    /**
     * Must follow open or connect, because the connection field is null before the first request.
     */
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }
    
    /** Downloads the file from link and saves it to the path 'fileName' */
    public static boolean checkFile(String fileName, String link) {
        // Same as isFileDownloaded, taking a path string.
        return isFileDownloaded(new File(fileName), link);
    }
    
    public Connection2 getConnection() {
        return connection;
    }
    public String fetch(String link, boolean checkContentType, String cookie) throws ErrorCodeException {
        try {
        	LoggingFW.log(10000, emptyString, StringDecoder.decode("")+link);
			connect(link, cookie);
            // A status of 400 or above is logged and returns an empty string rather than throwing.
            if (getStatusCode() >= 400) { 
            	LoggingFW.log(30000, this, StringDecoder.decode("")+link +StringDecoder.decode("")+getStatusCode());  
            	return emptyString;
            }
            
            String stringValue = getHeaderValue();
            LoggingFW.log(10000, emptyString, emptyString + stringValue);

            String result;
            if (checkContentType) {
                // With checkContentType, the body is read only when the header passes one of the
                // two tests; otherwise an empty string is returned without reading the body.
                if (!getHeaderValue().toLowerCase().startsWith("") && !stringValue.equalsIgnoreCase(StringDecoder.decode(""))) {
                    result = emptyString;
                } else result = connection.getBodyText();
            } else result = connection.getBodyText();
            return result;
        } catch (Exception e) { 
        	throw new ErrorCodeException(StringDecoder.decode("")+link+StringDecoder.decode("")+e.getMessage());
        }
    }
    
    /** Gets the file from link and saves to "file" */
    public static boolean isFileDownloaded(File file, String link) {
        // Downloads without an error buffer or progress listener.
        return downloadToFile(file, link, null, null);
    }
    
    protected void connectWithRedirects(String link, int redirect, String cookie) throws ErrorCodeException {
        // The first request has depth 0, so at most five redirects are followed (six requests),
        // and a sixth redirect throws.
        if (redirect > 5) throw new ErrorCodeException(StringDecoder.decode(""));
        connection = new SocketConnection(link); 
        // Automatic redirects are off so that this method controls each hop and resends the cookie
        // and proxy settings.
        connection.setDoInput(true);connection.setFollowRedirects(false);
        // beforeConnect runs after the connection is created and before the URL, cookie and proxy
        // are applied, so an override can adjust the connection first.
        beforeConnect(); try {
            if (!connection.getUrl().isSet()) connection.getUrl().set(link);
            if (cookie != null && cookie.length() > 0) connection.setRequestHeader(StringDecoder.decode(""), cookie);
            // Proxy properties are read again on every hop. The headers are stored before
            // recursing, so a redirect overwrites them with the next hop's headers.
            configureProxy(); options.send(connection); responseHeaders = connection.getResponseHeaders(); Header2 hh; String gotoLink;
            // follow the redirect target named in the response
            if (connection.isRedirect() && (hh = connection.getResponseHeader("")) != null) 
                if ((gotoLink = hh.getValue()) != null && gotoLink.length() > 0) connectWithRedirects(gotoLink, redirect+1, cookie);
        } catch (HeaderParseException e) { throw new ErrorCodeException(e.getMessage(), e); 
        } catch (UnknownHostException e) { throw new ErrorCodeException(StringDecoder.decode("")+e.getMessage(), e); 
        } catch (IOException e) { throw new ErrorCodeException(e.getMessage(), e); }
    }
    
    /**
     * Same as fetchAndCollectHeaders without collecting headers.
     */
    public String fetchWithData(String link, String cookie) throws ErrorCodeException {
        return fetchAndCollectHeaders(link, cookie, null);
    }
    public Header2[] getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Returns 0 without a connection or header; a non-numeric header value makes parseInt throw
     * NumberFormatException.
     */
    public int getContentLength() {
        if (connection != null && connection.getResponseHeader("") != null)
            return Integer.parseInt(connection.getResponseHeader("").getValue());
        return 0;
    }

    public RequestOptions getOptions() {
        return options;
    }
    
    public InputStream openStream(String link) throws ErrorCodeException {
        // Uses a local connection that does not replace the field, so getStatusCode and close do
        // not see it; no redirects are followed and no proxy properties are read.
        Connection2 connection = new SocketConnection(link);
        connection.setDoInput(true);
        try {
            options.send(connection); 
            return connection.getInputStream();
        } catch (HeaderParseException e) { throw new ErrorCodeException(e.getMessage(), e);
        } catch (IOException e) { throw new ErrorCodeException(e.getMessage(), e); }
    }

    /**
     * Make a possibly running connection a closed connection. 
     */
    public void close() { try { if (inputStream != null) { inputStream.close(); } } catch (IOException x) {} if (connection != null) connection.disconnect(); }

    /**
     * No-op hook for subclasses, called by connectWithRedirects.
     */
    protected void beforeConnect() {}
    
    /**
     * Returns 0 before any request.
     */
    public int getStatusCode() { if (connection == null) return 0; else return connection.getStatusCode(); }
    /**
     * The same value is used for both the connect and read timeouts, in milliseconds.
     */
    public HttpClient(int timeoutMS) {
    	options.setConnectTimeout(timeoutMS); options.setReadTimeout(timeoutMS);
    }

    /**
     * Leaves the RequestOptions defaults in place.
     */
    public HttpClient() {
    }

    /** The text at the link, read within the time-out (ms); a request that fails is an IOException. */
    public String fetchTextWithTimeout(String link, int timeoutMS) throws java.io.IOException {
    	// These timeouts stay set on this client for later calls.
    	options.setConnectTimeout(timeoutMS); options.setReadTimeout(timeoutMS);
    	try {
    		return getText(link);
    	} catch (ErrorCodeException e) {
    		// Converts the client's own exception so callers only handle IOException.
    		throw new java.io.IOException(e.getMessage(), e);
    	}
    }
    
    /**
     * Fetches the text of the link. When a map is given, the response headers are added to it,
     * keyed by their lower-cased names.
     */
    public String fetchAndCollectHeaders(String link, String cookie, Map<String, List<String>> headers) throws ErrorCodeException {
        // Only the final hop's headers are collected.
        String resp = fetch(link, false, cookie);
        if (headers != null) { 
            Header2[] headerList = getResponseHeaders();
            for (int i=0, len=headerList.length; i<len; i++) { 
                Header2 h = headerList[i];
                String key = h.getName().toLowerCase();
                String value = h.getValue();
                // Repeated headers, including names that differ only in case, are added to one
                // list in arrival order.
                List<String> values = (List<String>) headers.get(key);
                if (values == null) {                  
                	values =new ArrayList<String>();
                	headers.put(key, values);
                }
                values.add(value); 
            }
        } return resp;
    } 
    private void configureProxy() {
        try {
        	// A proxy is applied only when the switch property is present and matches, ignoring
        	// case.
        	if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
        		String proxyIP = System.getProperty(StringDecoder.decode(""));
        		String proxyPort = System.getProperty(StringDecoder.decode(""));
        		String proxyUserName = System.getProperty(StringDecoder.decode(""));
        		String proxyPassword = System.getProperty(StringDecoder.decode(""));
        		// Requires a host and a port that parses as an integer; otherwise nothing is set.
        		if ((proxyIP != null) && FileUtils.isInteger(proxyPort)) {
        			setProxy(proxyIP, Integer.parseInt(proxyPort), proxyUserName, proxyPassword);
        		}
        	}
		} catch (Throwable th) { 
			LoggingFW.log(40000, this, StringDecoder.decode("")+th.getMessage()); 
		}
    }
    
    /**
     * Opens a connection to the given link, following redirects. 
     */
    public void open(String uri) throws ErrorCodeException {
        // Sends no cookie.
        connectWithRedirects(uri, 0, null);
    }
    
    /**
     * Fetches the text of the given link with a new client and closes it afterwards. 
     */
    public static String fetchPageText(String link) throws ErrorCodeException {
        // A new client with 10-second timeouts, so this client's state is not shared with other
        // callers.
        HttpClient g = new HttpClient(10000); String pp = null;
        pp = g.getText(link);    
        g.close(); return pp;
    }    
}
