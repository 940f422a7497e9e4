package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import unnamed.StringDecoder;

/**
 * Determine the list of necessary Secure Sockets Layer protocols. 
 */
public class SslProtocols {
	
	/**
	 * Returns candidate security protocols for connecting over SSL, falling back to a fixed
	 * list if the default SSL context is not available.
	 * @return an array of Strings containing valid protocol names. 
	 */
	public String[] getProtocols2() {
		String[] protocols;
	    try {
	        SSLContext sc = SSLContext.getDefault();
	        protocols = sc.getSupportedSSLParameters().getProtocols();
	    } catch (NoSuchAlgorithmException e) {
	    	LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		    protocols =  new String[] {
					StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")};
	    } 
	    return protocols;
	  }
	
	/** 
	 * Returns a separated list of the selected candidate security protocols for connecting over SSL.
	 * See the comment above getProtocols2() method.
	 */
	public String getProtocolList() {
		StringBuffer buffer = new StringBuffer();
		String tmp;
		for (String p: getProtocols2()) {
			tmp = p;
			if (tmp.equalsIgnoreCase(StringDecoder.decode("")) || tmp.equalsIgnoreCase(StringDecoder.decode(""))
						|| tmp.equalsIgnoreCase(StringDecoder.decode(""))) {
				if (buffer.length() > 0) buffer.append("");
					buffer.append(tmp); 
			}
		}
		return buffer.toString();
	}
}
