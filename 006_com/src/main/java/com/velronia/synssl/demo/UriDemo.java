/*
 * Checks whether the certificate authority directory can be reached by fetching its URI through a
 * session given only a CA URI, then prints either the URI or the exception details.
 */
package com.velronia.synssl.demo;

import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.synssl.AcmeSession;

import java.net.URI;

import unnamed.StringDecoder;

public class UriDemo {
	
	public static void main(String ss[]) {
		String url = "";
		// The CA URI stays empty unless this property matches, ignoring case.
		if(System.getProperty(StringDecoder.d(""), "").equalsIgnoreCase(StringDecoder.d(""))) {
			url = StringDecoder.d("");
		}
		AcmeSession s = new AcmeSession(null, null, null, null, null, url, null);
		
		try {
			URI u = s.fetchDirectoryUri();
			System.out.println(StringDecoder.d("")+u);
		} catch (SynSSLException e) {
			System.out.println(StringDecoder.d("")+e.getCause().getCause().getClass().getName()+StringDecoder.d("")+e.getClass().getName()+StringDecoder.d("")+e.getMessage());
		}
	}
}
