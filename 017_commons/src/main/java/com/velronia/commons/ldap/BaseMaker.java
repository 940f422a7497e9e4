/*
 * Turns an email address into an LDAP base DN made of dc= components from its domain, and gives
 * the part before the at sign as a user ID. getBase and getUserID split the stored address on the
 * at sign, and getBase passes the domain to generateDomainBase.
 */
package com.velronia.commons.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Generates LDAP Base from an email address
 *
 */
public class BaseMaker {
	// e.g. dc=directory,dc=apache,dc=org

	private String email;
	private String baseSuffix;

	public static void main(String[] args) {
		// Test case
		try {
			BaseMaker base = new BaseMaker("jdoe@mailhost.example");
			System.out.println("BASE of " + base.getEmail() + " is " + base.getBase());

		} catch (AddressException ad) {
			System.out.println(ad.getMessage());
		}

	}

	public BaseMaker(String email) throws AddressException {
		new InternetAddress(email);

		// Besides the InternetAddress parse, the address must split into exactly two non-empty
		// tokens around the at sign, or AddressException is thrown.
		StringTokenizer st = new StringTokenizer(email, "@");
		if (st.countTokens() != 2) {
			throw new javax.mail.internet.AddressException();
		} else {
			this.email = email;
		}

		baseSuffix = new String("dc=");

	}

	public String generateDomainBase(String domain) {
		String base = new String();

		// Each dot-separated label becomes one comma-joined dc= part: mailhost.example gives
		// dc=mailhost,dc=example. Empty labels are skipped, and an empty domain yields an empty
		// string.
		StringTokenizer st = new StringTokenizer(domain, ".");
		while (st.hasMoreTokens()) {
			if (base.length() > 0) {
				base += ",";
			}
			base += baseSuffix + st.nextToken();
		}

		return base;
	}

	public String getBase() {
		String str[] = email.split("@");

		String domain = str[1];

		return generateDomainBase(domain);
	}

	public String getEmail() {
		return email;
	}

	public String getUserID() {
		String str[] = email.split("@");
		return str[0];
	}
}
