/*
 * Fetches the response headers of one URL through HttpClient.fetchHeaders and keeps them for later
 * lookup. Header names are lower-cased as they are stored, and getHeader lower-cases its key, so
 * lookups ignore case. After a successful fetch, load parses resultCode from one header, with
 * STATUS_OK as the default. A failure inside load sets resultCode to one of the negative ERROR_
 * constants and fills message, and none of these exceptions reach the caller.
 */
package com.velronia.http;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;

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

import unnamed.StringDecoder;

/**
 * This class is used to display some basic information about 
 * a web host.<P>
 */
public class HostInfo {

	public static final int STATUS_OK = -1;
	public static final int ERROR_CONNECT = -4;
	public static final int ERROR_IO = -5;
	public static final int ERROR_MALFORMED_URL = -3;
	public static final int ERROR_UNKNOWN_HOST = -2;
	public static final int ERROR_SSL = -7;
	public static final int ERROR_ILLEGAL_ARGUMENT = -6;
	public static final int ERROR_UNKNOWN = -100;
	/**
	 * Keyed by lower-cased header names; stays null until a load gets as far as copying the
	 * fetched headers.
	 */
	private Map<String, List<String>> headers;
	private boolean loaded;
	private int resultCode;
	private String message;

	public String getMessage() {
		return message;
	}

	/**
	 * Returns "" rather than null when nothing is loaded, when the key is null or when the header
	 * is absent; several values are joined by FileUtils.join.
	 */
	public String getHeader(String key) {
		if(!loaded){
			return "";
		}
		
		if(key == null ){
			return "";
		}
		
		List<String> values = headers.get(key.toLowerCase());
		if(values == null){
			return "";
		}
		
		return FileUtils.join(values);
	}

	public String getStatusLine() {
		return getHeader("");
	}

	public void loadStrict(String uri) throws ErrorCodeException {
		load(uri, true);
	}

	/**
	 * When encode is true, the URL passes through FileUtils.encodeUrl before it is parsed.
	 */
	public void load(String uriOrig, boolean encode) {
		URL uriObject = null;
		String host = "";
		try {
			String uri = encode ? FileUtils.encodeUrl(uriOrig) : uriOrig;
		
			uriObject = new URL(uri);
			// The host is captured before the fetch so that the unknown-host message can name it.
			host = uriObject.getHost();
			HttpClient httpClient = new HttpClient();
			Map<String, List<String>> tmpHeaders;
			String name;
			List<String> values;
			tmpHeaders = httpClient.fetchHeaders(uri);

			headers = new HashMap<String, List<String>>(tmpHeaders.size());
			for(Iterator i = tmpHeaders.keySet().iterator(); i.hasNext();) {
				name = (String)i.next();
				// HttpURLConnection.getHeaderFields keys the status line under null, and
				// fetchHeaders copies that map in; skipping null keys keeps toLowerCase from
				// throwing.
				if(name == null){
					continue;
				}
				
				values = tmpHeaders.get(name);
				headers.put(name.toLowerCase(), values);

				System.out.println(name + StringDecoder.decode(("")) + FileUtils.join(values));
			}

			// This must come before the getHeader call below, because getHeader returns "" while
			// loaded is false.
			loaded = true;
			resultCode = FileUtils.parseInt(getHeader(StringDecoder.decode((""))), STATUS_OK);
			if(resultCode == STATUS_OK){
				message = ""; 
			}
			
		} catch (MalformedURLException e) {
			// MalformedURLException, UnknownHostException, ConnectException and
			// SSLHandshakeException all extend IOException, so each must be caught before the
			// IOException clause.
			resultCode = ERROR_MALFORMED_URL;
			message = StringDecoder.decode((""))+ uriOrig + StringDecoder.decode((""));
		} catch (UnknownHostException e) {
			resultCode = ERROR_UNKNOWN_HOST;
			message = StringDecoder.decode((""))+ host;
		} catch (ConnectException e) {
			resultCode = ERROR_CONNECT;
			message = ""; 
		} catch (SSLHandshakeException e) {
			resultCode = ERROR_SSL;
			message = StringDecoder.decode(("")) + e.getMessage();
		} catch (IOException e) {
			resultCode = ERROR_IO;
			message = e.getMessage();
		} catch (IllegalArgumentException e) {
			resultCode = ERROR_ILLEGAL_ARGUMENT;
			message = e.getMessage();
		} catch (Throwable e) {
			// A failed load leaves loaded and headers as any earlier successful load set them.
			resultCode = ERROR_UNKNOWN;
			message = e.getMessage();
		}
	}

	public String getStatusValue() {
		return getHeader(StringDecoder.decode((""))); 
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getStatusText() {
		return getHeader(StringDecoder.decode((""))); 
	}
}
