/*
 * Validates a mail address in the constructor, first through InternetAddress parsing and then by
 * requiring exactly two tokens, and keeps the address and a prefix. getLocalPart returns the first
 * part of a split, and getFormattedDomain passes the second part through formatTokens, which
 * rejoins its tokens with the prefix in front of each. main builds one instance and prints the
 * result.
 */
package com.velronia.commons.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailAddressParts {
	private String address;
	private String prefix;

	public String getLocalPart() {
		// Index 0 of a regex split, which works on a pattern and is not the same thing as the
		// tokenizer's delimiter set.
		return address.split(unnamed.I.C(""))[0];
	}

	public String getFormattedDomain() {
		return formatTokens(address.split(unnamed.I.C(""))[1]);
	}

	/**
	 * Manual check: prints the address and its formatted domain, or the AddressException message.
	 */
	public static void main(String[] args) {
		try {
			MailAddressParts prt = new MailAddressParts(unnamed.I.C(""));
			System.out.println(unnamed.I.C("") + prt.getAddress() + unnamed.I.C("") + prt.getFormattedDomain());
		} catch (AddressException ade) {
			System.out.println(ade.getMessage());
		}
	}

	public String getAddress() {
		return address;
	}

	public MailAddressParts(String address) throws AddressException {
		// The parsed object is discarded; this line only makes a syntactically invalid address
		// throw AddressException.
		new InternetAddress(address);
		StringTokenizer tk = new StringTokenizer(address, unnamed.I.C(""));
		// Anything other than exactly two tokens is rejected. Empty tokens are not counted,
		// because StringTokenizer skips runs of delimiters.
		if (tk.countTokens() != 2) {
			throw new AddressException();
		}
		this.address = address;
		prefix = new String(unnamed.I.C(""));
	}

	/**
	 * Splits the string into tokens and joins them again, each token preceded by the prefix.
	 */
	public String formatTokens(String str) {
		StringTokenizer tkz = new StringTokenizer(str, unnamed.I.C(""));
		String ret = new String();
		while (tkz.hasMoreTokens()) {
			// The separator is placed only between tokens: tokens "x" and "y" give
			// prefix+"x"+separator+prefix+"y". An input with no tokens gives an empty string.
			if (ret.length() > 0) {
				ret += unnamed.I.C("");
			}
			ret += prefix + tkz.nextToken();
		}

		return ret;
	}
}
