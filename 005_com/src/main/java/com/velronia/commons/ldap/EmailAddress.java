package com.velronia.commons.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

/**
 * <p>
 * EmailAddress wraps an e-mail address that has been validated with InternetAddress and provides
 * helper methods for working with its parts.
 * </p>
 * 
 * @see InternetAddress
 * 
 */
public class EmailAddress {

	private String prefix, address;
	
	public String getAddress(){
		return address;
	}

	/**
	 * Formats the input string and prepends each token with the object's prefix
	 */
	public String applyPrefix(String value){

		String s = "";

		StringTokenizer tokenizer = new StringTokenizer(value, StringDecoder.xorDecode(""));
		while (tokenizer.hasMoreTokens()) {

			if (s.length() > 0) s = s + StringDecoder.xorDecode("");
			s += prefix + tokenizer.nextToken();

		}

		return s;

	}
	/**
	 * Formats the domain of the email address by prepending all the names with the prefix
	 */
	public String getFormattedDomain() {

		String s = address.split(StringDecoder.xorDecode(""))[1];
		s = applyPrefix(s);
		return s;

	}
	public EmailAddress(String address) throws AddressException {

		new InternetAddress(address); // Validate with Java's object
		StringTokenizer strTok = new StringTokenizer(address, StringDecoder.xorDecode(""));
		if (strTok.countTokens() != 2) throw new AddressException();

		this.address = address;
		this.prefix = new String(StringDecoder.xorDecode(""));

	}
	public static void main(String[] args) {

		EmailAddress ad;
		try {
			ad = new EmailAddress(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode("") + ad.getAddress() + StringDecoder.xorDecode("") + ad.getFormattedDomain());
		}catch (AddressException e) {

			System.out.println(e.getMessage());

		}

	}
	public String getLocalPart(){
		return address.split(StringDecoder.xorDecode(""))[0];
	}
}
