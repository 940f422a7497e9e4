package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * This class provides information retrieved from a Web server. It collects this
 * information by analyzing its HTTP headers.
 * 
 */
public class WebServerInfo {

	/**
	 * connect assigns these same values as bare literals, so changing a code here needs the
	 * matching literal in connect changed too.
	 */
	public static final int EC_UNEXPECTED_ERROR      = -1;	// Some error we did not expect to occur
	
	public static final int EC_HOST_NOT_RESOLVED     = -2; // We were not able to resolve this host
	public static final int EC_URL_MALFORMED         = -3; // The URL passed to us is malformed
	public static final int EC_CONNECTION_TIMED_OUT  = -4; // Connection timed out
	public static final int EC_GENERIC_IO_ERROR      = -5; // Some IO occured that we can not catergorize properly
	public static final int EC_ILLEGAL_ARGS          = -6; // We were invoked with illegal arguments
	public static final int EC_SSL_EXCEPTION         = -7; // We were unable to establish SSL communication
	
	public static final int EC_GENERIC_ERROR         = -100; // Any other error
	
    /** Maps lower-cased header names (String) to header values (List of Strings) **/
    private Map<String, List<String>> headers;
    
	// Server's vitals discussed above
	private boolean 	success;      // Was our "connect" call successful
	private int 		responseCode; // Response code from the server
	private String 		errorMsg;     // If our "connect" was not successful, this member explains why

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Convenience method to invoke the connect method using only the base of the URL
	 * @param aURLString The URL to connect to
	 * @throws VelroniaException an exception explaining if something error occurred
	 */
	public void connect(String aURLString) throws VelroniaException {
		connect(aURLString, true);
	}

	/**
	 * This method performs a get on the specified URL and collects the information returned
	 * in response headers. What has been captured in the response headers is kept in a
	 * In-Memory HashMap. The headers (keys) are in lower case.
	 * 
	 * @param aURLString  The URL to connect to
	 * @param aRoot true if only the base of the URL should be used
	 */
	public void connect(String aURLString, boolean aRoot) {
		// Both start empty so the catch blocks can build their messages even when the failure
		// happens before they are assigned.
		String lHostName = "";
		String lURL = "";
		try {
			// When aRoot is true only the base from TGlob.extractBaseUrl is fetched, but the
			// malformed-URL message still quotes the caller's original string.
			lURL = aRoot ? TGlob.extractBaseUrl(aURLString) : aURLString;
			URL theURL = new URL(lURL);
			lHostName = theURL.getHost();
			
			// Fetch the response headers of the URL
			HttpPostAndGetRoutines lClient = new HttpPostAndGetRoutines();
			Map<String, List<String>> lHeadersCaseSensitive = lClient.getHeaders(lURL);
			
			// Create in-memory-digestible map
			Iterator<String> iter = lHeadersCaseSensitive.keySet().iterator();
			// The map is rebuilt on every call, so a second connect replaces the previous headers.
			headers = new HashMap<String, List<String>>(lHeadersCaseSensitive.size());
			while (iter.hasNext()) {
				String name = iter.next();
				// Ignore null keys -- sometimes you come across a null key
				if (name == null) {
					continue;
				}
				List<String> hValue = lHeadersCaseSensitive.get(name);
				// Keys are lower-cased so getHeader can match case-insensitively; two names that
				// differ only in case overwrite each other, and the later one wins.
				headers.put(name.toLowerCase(), hValue);
				
				// DEBUG:
				System.out.println(name + ": " + TGlob.listToCSV(hValue));
			}
			
			// success is set only here, after the copy has finished. An exception earlier leaves
			// it as it was, which is false on a fresh instance, and getHeader then returns "".
			success = true; // No news is good news!
			// The fallback -1 equals EC_UNEXPECTED_ERROR. When the header is missing, errorMsg is
			// set but success stays true.
			responseCode= TGlob.extractInt(getHeader("xx-response-code"), -1);
			if (responseCode == -1) {
				errorMsg = "Unexpected error. xx-response-code header not found";
			}

		} catch (MalformedURLException e) {
			// This handler and the next three catch IOException subclasses, so they must stay
			// ahead of the IOException handler or the compiler rejects them as unreachable.
			responseCode= -3;
			errorMsg = "URL [" + aURLString + "] is not formed correctly";
			
		} catch (UnknownHostException e) {
			responseCode= -2;
			errorMsg = "Unable to resolve hostname: " + lHostName;
			
		} catch (ConnectException ce) {
			responseCode = -4;
			errorMsg = "Connection timed-out. Ensure a firewall is not blocking the connection.";
			
		} catch (SSLHandshakeException ex) {
			responseCode = -7;
			errorMsg = "Unable to establish SSL communication. " + ex.getMessage();
			
		} catch (IOException e) {
			// Covers any other I/O failure, and errorMsg is then whatever the exception carries.
			responseCode= -5;
			errorMsg = e.getMessage();
			
		} catch (IllegalArgumentException iae) {
			responseCode = -6;
			errorMsg = iae.getMessage();
			
		} catch (Throwable ge) {
			// This also catches Errors such as OutOfMemoryError, and getMessage may be null here.
			responseCode= -100;
			errorMsg = ge.getMessage();
		}
	}
	
	/**
	 * This generic method is used to retrieve specific digests from our headers 
	 * @param aHeaderName The Name of the header to retrieve
	 * @return the value associated with the specified header
	 */
	public String getHeader(String aHeaderName) {
		// "" is returned alike for a failed connect, a null name and a missing header, so callers
		// cannot tell these apart.
		if (!success) {
			return "";
		}
		if (aHeaderName == null) {
			return "";
		}
		// Lower-casing the name matches the keys stored by connect, so "Server" and "server" find
		// the same entry.
		List<String> values = headers.get(aHeaderName.toLowerCase());
		if (values == null) {
			return "";
		}
		// A header sent several times comes back as one comma-separated string.
		return TGlob.listToCSV(values);
	}
	
	/**
	 * Convenience method to retrieve the Date header key
     * @return the value of the 'Date' header key or an empty string if one is not set
     * */
    public String getDate() {
    	return getHeader("date");
    }
    
	/**
	 * Convenience method to retrieve the Location header key
     * @return the value of the 'Location' header key or an empty string if one is not set
     * */
    public String getLocation() {
    	return getHeader("location");
    }
    
	/**
	 * Convenience method to retrieve the "Server-type" header key
     * @return the value of the 'Server' header key or an empty string if one is not set
     * */
    public String getServer() {
    	return getHeader("server");
    }
    
    /**
     * Convenience method to get the response code returned by the web server
     * @return the response code sent by the server during the 'get' operation
     * performed on this instance
     */
    public int getResponseCode() {
    	return responseCode;
    }
}
