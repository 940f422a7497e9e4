/*
 * Prints the registration URI that a MailConfig reports for one ACME server URL; every other
 * constructor argument is null. The staging URL is used unless a system property, compared
 * case-insensitively with a decoded value, selects another. When a SynSSLException is thrown, the
 * demo prints the class of the exception's second-level cause, the exception's own class and its
 * message.
 */
package com.velronia.synssl.examples;

import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.synssl.MailConfig;

import java.net.URI;

import unnamed.StringDecoder;

/**
 * Prints the registration URI of the ACME server. The staging server is used unless a system property selects another one.
 */
public class SslDemo {

	public static void main(String[] args) {

		String servrUrl = "acme://letsencrypt.org/staging";

		// An unset property reads as "false", which keeps the staging URL unless that matches the
		// decoded value.
		if (System.getProperty(StringDecoder.xorDecode(""), "false").equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			servrUrl = StringDecoder.xorDecode("");
		}

		MailConfig certReq = new MailConfig(null, null, null, null, null, servrUrl, null);
		try {
			URI uri = certReq.getUri();
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(uri).toString());
		} 
		catch (SynSSLException e) {
			// Assumes two levels of cause; if either is missing, this line throws
			// NullPointerException.
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(e.getCause().getCause().getClass().getName()).append(StringDecoder.xorDecode("")).append(e.getClass().getName()).append(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
		
	}
}
