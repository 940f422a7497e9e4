/*
 * Resolves the host of a URL through DnsResolver and keeps the answer as host name to address
 * list, keyed in lower case. resolve turns every outcome into an errorCode: on success it is read
 * from the addresses of one fixed key, and each caught exception maps to one of the negative ERR
 * constants with a message. Address getters return an empty string until a resolve has succeeded.
 */
package com.velronia.app.result;

import com.velronia.archive.FileUtils;
import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

/**
 * Probe result wrapper
 */
public class ProbeResult {
	public static final int ERR_NOT_FOUND= -1;
	public static final int ERR_UNKNOWN_HOST= -2;
	public static final int ERR_MALFORMED_URL= -3;
	public static final int ERR_CONNECT= -4;
	public static final int ERR_IO = -5;
	public static final int ERR_ILLEGAL_ARGUMENT = -6;
	public static final int ERR_OTHER = -100;
	public static final int ERR_SSL_HANDSHAKE = -7;


	/**
	 * Lookup results keyed by lower-case host name.
	 */
	private Map<String, List<String>> addressMap;
	private String errorMessage;
	private int errorCode;
	private boolean resolved;

	public String getAddresses() {
		return getAddressesFor(unnamed.a_2.l(""));
	}
	
	public String getAllAddresses() {
		return getAddressesFor("");
	}

	public String getAddressesFor(String hostname) {
		// Before a successful resolve addressMap is unset, so an empty string is returned instead.
		if(!resolved) return "";
		if(hostname== null) return "";
		// Lower-casing matches the keys written in resolve, making lookups case-insensitive.
		String target = hostname.toLowerCase();
		List l= (List) addressMap.get(target);
		if(l== null) return "";
		return FileUtils.joinLines(l);
	}

	public void check(String url) throws VelroniaException {
		resolve(url, true);
	}
	
	public void resolve(String url, boolean normalizeUrl) {
		String host= "";
		try {
			String lookupUrl = url;
			// Optionally normalize the URL before extracting the host from it

			if(normalizeUrl)
				lookupUrl= FileUtils.normalizeUrl(url);

			// Pickup the domain, if present
			URL u = new URL(lookupUrl);
			// The host is taken before the lookup so the unknown-host message can name it; it
			// stays empty if URL parsing fails.
			host= u.getHost();

			// Do the lookup
			DnsResolver resolver= new DnsResolver();
			Map m = resolver.lookup(lookupUrl);
			
			Set keys = m.keySet();
			Iterator iterator= keys.iterator();
			addressMap= new HashMap<String, List<String>>(m.size());
			while (iterator.hasNext()) {
				String hostname = (String) iterator.next();
				// Null host names are skipped because toLowerCase would fail on them.
				if(hostname== null) continue;
				List l= (List) m.get(hostname);
				addressMap.put(hostname.toLowerCase(), l);
				System.out.println(hostname+ unnamed.a_2.l("")+ FileUtils.joinLines(l));
			}
			
			resolved= true;
			// The code is read from the joined addresses of a fixed key with ERR_NOT_FOUND as the
			// default, and that default case also clears the message.
			errorCode= FileUtils.parseIntOrDefault(getAddressesFor(unnamed.a_2.l("")), ERR_NOT_FOUND);
			if(errorCode== ERR_NOT_FOUND) {
				errorMessage= "";
				return;
			}
			
		} catch (MalformedURLException e) {
			errorCode= ERR_MALFORMED_URL;
			errorMessage= unnamed.a_2.l("")+ url+ unnamed.a_2.l("");
		} catch (UnknownHostException e) {
			errorCode= ERR_UNKNOWN_HOST;
			errorMessage= unnamed.a_2.l("")+ host;
		} catch (ConnectException e) {
			errorCode= ERR_CONNECT;
			errorMessage= "";
		} catch (SSLHandshakeException e) {
			errorCode= ERR_SSL_HANDSHAKE;
			errorMessage= unnamed.a_2.l("")+ e.getMessage();
		} catch (IOException e) {
			errorCode= ERR_IO;
			errorMessage= e.getMessage();
		} catch(IllegalArgumentException e) {
			errorCode= ERR_ILLEGAL_ARGUMENT;
			errorMessage= e.getMessage();
		}
		catch (Throwable e) {
			errorCode= ERR_OTHER;
			errorMessage= e.getMessage();			
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getAddressText() {
		return getAddressesFor(unnamed.a_2.l(""));
	}
}
