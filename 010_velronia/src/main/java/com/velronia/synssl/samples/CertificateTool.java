/*
 * Builds an AcmeClient with only a CA URI and prints the directory URI it reports. The URI stays
 * empty unless a system property matches a given value, ignoring case. On SynSSLException it
 * prints the class of the cause's cause, the exception class and its message.
 */
package com.velronia.synssl.samples;

import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.synssl.AcmeClient;

import unnamed.StringDecoder;

import java.net.URI;

/**
 * <p>Test program that obtains the server URI from the ACME client.</p>
 */

public class CertificateTool {
	public static void main(String[] args) {		
		
		String caUri = "";
		
		// getProperty defaults to "", so an unset property never matches.
		if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))){			
			caUri = StringDecoder.decode("");
		} // End if
		
		// The file and path arguments are null because only getDirectoryUri is called on this
		// client.
		AcmeClient client = 
				new AcmeClient(null,null, null, null, 
						null, caUri, null);
		
		try{
		
		// Get the URI
		URI uri = client.getDirectoryUri();
		
		System.out.println(StringDecoder.decode("")+uri);
		
		}catch(SynSSLException e){
			System.out.println(StringDecoder.decode("")+e.getCause().getCause().getClass().getName()
					+StringDecoder.decode("")+e.getClass().getName()
					+StringDecoder.decode("")+e.getMessage());
			
		}
		
		
		
		
	}
}
