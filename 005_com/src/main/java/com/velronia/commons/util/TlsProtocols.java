/*
 * Reads the protocol names the JVM's default SSL context supports, falling back to a fixed list of
 * four names if that context cannot be obtained; getTlsProtocolList keeps only the names matching
 * three fixed values and joins them into one string.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import unnamed.StringDecoder;

/**
 * The class to get the TLS protocol version levels supported by the JVM 
 */
public class TlsProtocols {
	
	public String[] getSupportedProtocols() {

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getDefault();
			return sslContext.getSupportedSSLParameters().getProtocols();
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		String[] protocols = {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")};
		return protocols;
	}
	
	public String getTlsProtocolList() {
		StringBuffer sb = new StringBuffer();
		
		// Matching ignores case and keeps the context's order; if nothing matches, an empty string
		// is returned.
		for (String protocol : getSupportedProtocols())
			if (protocol.equalsIgnoreCase(StringDecoder.decode("")) || protocol.equalsIgnoreCase(StringDecoder.decode("")) || protocol.equalsIgnoreCase(StringDecoder.decode(""))) {
				// The separator goes before every match but the first, so two matches give "A",
				// separator, "B", with none leading or trailing.
				if (sb.length()>0)
					sb.append(StringDecoder.decode(""));
				sb.append(protocol);	
			}
		
		return sb.toString();
	}
}
