/*
 * Reads the protocol names that the JVM's default SSLContext supports, and getSecureProtocols
 * keeps only three fixed names, ignoring case, and joins them into one string. A fixed list is
 * used when no default context can be obtained.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class SslProtocols {

	public String[] getSupportedProtocols() {
		try {
			SSLContext sslC = SSLContext.getDefault();
			SSLParameters sslP = sslC.getSupportedSSLParameters();
			return sslP.getProtocols();
		} catch (NoSuchAlgorithmException e) {
			// Logs the failure, then falls back to a fixed four-name list so that callers still
			// get protocols.
			LoggingFW.log (40000, this, 
					unnamed.I.C("") + e.getMessage());
			// Fall back to a fixed list of protocols
			return new String[] {unnamed.I.C(""), unnamed.I.C(""), unnamed.I.C(""), unnamed.I.C("")};
		}
	}

	public String getSecureProtocols() {
		StringBuffer sb = new StringBuffer();
		for (String item: getSupportedProtocols()) {
			if (item.equalsIgnoreCase(unnamed.I.C(""))
					|| item.equalsIgnoreCase(unnamed.I.C(""))
					|| item.equalsIgnoreCase(unnamed.I.C(""))) { 
				// The separator goes only between kept names, so a single match has none.
				if (sb.length() > 0) {
					sb.append(unnamed.I.C("")); 
				}
				sb.append(item);
			}
		}

		return sb.toString();
	}
}
