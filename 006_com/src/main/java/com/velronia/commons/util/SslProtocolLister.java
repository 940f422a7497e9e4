package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import unnamed.StringDecoder;

/**
 * Report SSL protocol support
 */
public class SslProtocolLister {

	public String[] getSupportedProtocols() {
		try {
			SSLContext c = SSLContext.getDefault();
            return c.getSupportedSSLParameters().getProtocols();
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ e.getMessage());
			// <-- now return a list of common protocols that might be present on the system
			return new String[] {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")};	
		}
	}

	/**
	 * @return the supported protocols that match one of the selected names,
	 *         joined by a separator
	 */
	public String getSelectedProtocolNames() {
		StringBuffer sb = new StringBuffer();
		for (String st : getSupportedProtocols()) {
			if (st.equalsIgnoreCase(StringDecoder.decode("")) || st.equalsIgnoreCase(StringDecoder.decode("")) || st.equalsIgnoreCase(StringDecoder.decode(""))) {
				if (sb.length()>0) {
					sb.append(StringDecoder.decode(""));
				}
				sb.append(st);
			}
		}
		return sb.toString();
	}
}
