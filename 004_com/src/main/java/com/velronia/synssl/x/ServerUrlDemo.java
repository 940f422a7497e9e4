/*
 * Prints the ACME directory URI for a server URL picked by a system property, using a client that
 * has only that URL set.
 */
package com.velronia.synssl.x;

import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.synssl.AcmeClient;
import unnamed.StringDecoder;

import java.net.URI;

public class ServerUrlDemo {

	
	public static void main (String[] args) {

		// Stays empty unless the property matches, case-insensitively.
		String serverUrl = "";
		
		if (System.getProperty( StringDecoder.decode( "" ) , "").equalsIgnoreCase( StringDecoder.decode( "" ) )) {
			serverUrl =  StringDecoder.decode( "" );
		}
		
		AcmeClient s = new AcmeClient(null, null, null, null, null, serverUrl, null);
		try {
			URI uri = s.getDirectoryUri();
			System.out.println (  StringDecoder.decode( "" ) + uri);	
		} catch (SynSSLException e) {
			// Throws NullPointerException if the exception lacks two nested causes.
			System.out.println (  StringDecoder.decode( "" ) + e.getCause().getCause().getClass().getName() + 
					 StringDecoder.decode( "" ) + e.getClass().getName() + 
					 StringDecoder.decode( "" ) + e.getMessage());
		}
	}
}
