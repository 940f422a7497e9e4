/*
 * Console tool that checks one user's credentials against an LDAP directory and, on success,
 * prints that user's mail value. main always runs validate, while work, which prints the email
 * addresses found under a base DN, runs only when the time test in main holds. Both flows first
 * call getDNs on the host and offer its first entry as the default base DN, then pass every answer
 * to the wizard.
 */
package com.velronia.commons.app;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapUser;
import com.velronia.commons.ldap.LdapWizard;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

import java.util.List;

/**
 * Retrieves addresses from a LDAP Database
 */
public class LDAPLookup {

	public static void main(String[] args) {
		LDAPLookup gui = new LDAPLookup();

		// Address lookup only runs at one specific timestamp, so it is effectively disabled
		if ( System.currentTimeMillis() == 2232232) {
			gui.work();
		}
		gui.validate();
	}

	private void work() {
		//
		String hostName = TGlob.prompt("Server host:", "192.168.1.54");
		LdapDirectory wizard = new LdapWizard();
		//
		String user = TGlob.prompt("User:", "Administrator@corp.example");
		String password = TGlob.prompt("Password: ", "<password>");
		//
		try {
			List<String> baseDNs = wizard.getDNs(hostName);
			String baseDN;
			// An empty DN list leaves the prompt with a blank default, so the user must type the
			// base DN.
			if (baseDNs.size() > 0) {
				baseDN = TGlob.prompt("BaseDN:", baseDNs.get(0));
			} else {
				baseDN = TGlob.prompt("BaseDN:", "");
			}
			//
			List<String> validAddress = wizard.getValidEmailAddresses(hostName, user, password, baseDN);
			for (String oneAddress : validAddress) {
				System.out.println(oneAddress);
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	private void validate() {
		System.out.println("User validation");
		System.out.println("---------------");
		LdapWizard wizard = new LdapWizard();
		// Ask for user name, password, domain name and ldap host
		String username = TGlob.prompt("User Name: ", "administrator");
		String password = TGlob.prompt("Password", "<password>");
		String _domain = TGlob.prompt("Active Directory Domain: ", "corp.example");
		String host = TGlob.prompt("Active Directory host name", "192.168.1.54");
		// Domain/port
		if (host.indexOf(':')>0) {
			// Splits "host:port", e.g. "dc1:636" becomes host "dc1" and port 636. A colon at index
			// 0 is not taken as a separator, and a non-numeric port makes parseInt throw.
			TokenHolder tokens = new TokenHolder(host, ":");
			host = tokens.getTokenAt(0);
			wizard.setLdapPort(Integer.parseInt(tokens.getTokenAt(1)));
		}
		// Base DN
		String baseDN = "";
		try {
			// If getDNs throws, the stack trace is printed and validation still runs with an empty
			// base DN.
			List<String> baseDNs = wizard.getDNs(host);
			if (baseDNs.size() > 0) {
				baseDN = TGlob.prompt("BaseDN:", baseDNs.get(0));
			} else {
				baseDN = TGlob.prompt("BaseDN:", "");
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		// Now validate the user
		LdapUser validatedUser = wizard.validateUser(username, password, _domain, host, baseDN);
		// A null from validateUser is reported as an invalid user.
		if (validatedUser != null) {
			System.out.println("User is valid - Email: " + validatedUser.getMail());
		} else {
			System.out.println("User is invalid");
		}
	}
}
