package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;

import unnamed.StringDecoder;

/**
 * This structure stores the host and port parsed from a host/port string.
 */
public class HostPort {
	String host;
	int port;

	/**
	 * This method parses the host and port out of hh and stores them into the variables.
	 * 
	 * @param hh host specified host/port string
	 * @return true if successful, false otherwise.
	 */

	public boolean parseHostPort (String hh) {
		
		if (TGlob.getCharCount(hh, ':') > 2 && hh.startsWith(StringDecoder.decode(""))) {
			String q = StringDecoder.decode("");
			int idx = hh.indexOf(q);
			if (idx > 0) {
				try {
					port = Integer.parseInt (hh.substring (idx  + 2));
					host = hh.substring(1, idx);
					return true;
				} catch (NumberFormatException nfe) {					
					// go to next one
				}
			}
		}
		
		// host:port

		if (hh.indexOf(":") > 0) {
			TokenHolder uu = new TokenHolder (hh, ":");
			if (uu.countTokens() == 2) {
				String hh2 = uu.getToken(0);
				try {
					port = Integer.parseInt (uu.getToken(1, ""+port));
					host = hh2;
					return true;
				} catch (NumberFormatException nfe) {
					return false;
				}
			}
		}
		return false;	
	}	

	/**
	 *  
	 * @param host the host/port string
	 * @param port the default port if host/port string does not specify one
	 */
	public HostPort(String host, int port) {
		this.port = port;
		this.host  = host;
		parseHostPort (host);
	}
}
