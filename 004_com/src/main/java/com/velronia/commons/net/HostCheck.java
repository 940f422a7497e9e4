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
 * This class requests a given URL or FQDN and loads the HTTP headers returned by the server.
 * <p> The main purpose of this class is to check if a server is reachable or not.
 * </p>
 */
public class HostCheck {

	public static final int ERROR_NONE 			= -1;
	public static final int ERROR_UNKNOWN_HOST 	= -2;
	public static final int ERROR_MALFORMED_URL = -3;
	public static final int ERROR_CONNECTION 	= -4;	
	public static final int ERROR_IO 			= -5;
	public static final int ERROR_ILLEGAL_ARGUMENT = -6;
	public static final int ERROR_SSL 			= -7;
	
	public static final int ERROR_UNKNOWN 		= -100;

	private boolean loaded;
	private Map<String, List<String>> hostMap;
	private int status;
	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the values of a loaded header or "" if unknown.
	 */
	public String getHostValues() {

		return getValues(unnamed.h.k(""));
	}

	/**
	 * For a given header name, this method returns its resolved value. If the loaded headers do not contain the value,
	 * then it returns "".
	 * 
	 * @param header the header name, compared case-insensitively
	 */
	public String getValues(String header) {

		if (!loaded)
			return "";

		if (header == null)
			return "";

		List<String> list = hostMap.get(header.toLowerCase());
		if (list == null)
			return "";

		return TGlob.listToCSV(list);
	}

	/**
	 * Returns the values of a loaded header or "" if not defined or unknown.
	 */
	public String getAltValues() {

		return getValues(unnamed.h.k(""));
	}

	/**
	 * Returns the values stored under an empty header name or "" if not defined or unknown.
	 */
	public String getDefaultValues() {

		return getValues("");
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Loads the object with HTTP Headers from the server
	 * 
	 * @param host the host name or URL. If URL, the protocol should also be included.
	 */
	public void load(String host) throws VelroniaException {

		loadHost(host, true);
	}

	/**
	 * Loads the object with HTTP Headers from the server
	 * 
	 * @param host the host name or URL. If URL, the protocol should also be included.
	 * @param parseHostName If true, removes unnecessary information from the host name before making a HTTP request
	 */
	public void loadHost(String host, boolean parseHostName) {

		String host2 = "";
		try {

			String target = parseHostName ? TGlob.extractBaseUrl(host) : host;
			URL url = new URL(target);

			host2 = url.getHost();

			HttpClient hc = new HttpClient();
			Map<String, List<String>> map = hc.getHeaders(target);

			hostMap = new HashMap<String, List<String>>(map.size());
			for (Iterator<String> itr = map.keySet().iterator(); itr.hasNext();) {				
				String key = itr.next();
				if (key == null) continue;
				
				List<String> list = map.get(key);
				hostMap.put(key.toLowerCase(), list);
				
				System.out.println(key + unnamed.h.k("") + TGlob.listToCSV(list));
			}
			loaded = true;

			status = TGlob.extractInt(getValues(unnamed.h.k("")), ERROR_NONE);
			if (status == ERROR_NONE) {
				errorMessage = "";
			}
		}
		catch (MalformedURLException e) {
			status = ERROR_MALFORMED_URL;
			errorMessage = unnamed.h.k("") + host + unnamed.h.k("");
		}
		catch (UnknownHostException e) {
			status = ERROR_UNKNOWN_HOST;
			errorMessage = unnamed.h.k("") + host2;
		}
		catch (ConnectException e) {
			status = ERROR_CONNECTION;
			errorMessage = "";
		}
		catch (SSLHandshakeException e) {
			status = ERROR_SSL;
			errorMessage = unnamed.h.k("") + e.getMessage();
		}
		catch (IOException e) {
			status = ERROR_IO;
			errorMessage = e.getMessage(); 
		}
		catch (IllegalArgumentException e) {
			status = ERROR_ILLEGAL_ARGUMENT;
			errorMessage = e.getMessage(); 
		}
		catch (Throwable e) {
			status = ERROR_UNKNOWN;
			errorMessage = e.getMessage(); 
		}
	}
}
