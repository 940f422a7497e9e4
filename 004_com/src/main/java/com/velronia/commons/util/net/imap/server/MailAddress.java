/*
 * Parses an address string with InternetAddress and splits the bare address into a user and a
 * domain.
 */
package com.velronia.commons.util.net.imap.server;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

public class MailAddress {

	String address;
	String personal;
	String user;
	String domain;

	public String getUser() {
		return user;
	}

	/**
	 * Throws AddressException when InternetAddress rejects the input.
	 */
	public MailAddress( String address ) throws AddressException {

		InternetAddress ia = new InternetAddress( address );
		this.address = ia.getAddress();
		this.personal = ia.getPersonal();

		// Splits on text from StringDecoder.decode and keeps only the first two pieces; with no
		// match the whole address becomes the user and the domain is localhost.
		String x[] = this.address.split( StringDecoder.decode("") );

		this.user = x[0];
		if( x.length > 1 ) {
			this.domain = x[1];
		}
		else {
			this.domain = "localhost";
		}
	}

	public String getPersonal() {
		return personal;
	}

	public String getAddress2() {
		return address;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return address;
	}
}
