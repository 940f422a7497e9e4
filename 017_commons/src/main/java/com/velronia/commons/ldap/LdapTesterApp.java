/*
 * Command-line tool that checks an LDAP directory. main parses option flags, requires a server
 * and, for Exchange, a domain, optionally turns on console debug logging, then calls connect.
 * connect picks a directory implementation by type and prints the server's base DNs when a base DN
 * or user is missing. When a user is given, it then validates the credentials and prints the mail
 * attribute. Failures reach main as VelroniaException.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LdapTesterApp {
	
	/**
	 * Sends the LdapCommunication logger's DEBUG output to the console as timestamp and message;
	 * turning additivity off keeps it from also reaching parent loggers.
	 */
	public static void configLogging () {
		Logger.getLogger("LdapCommunication").setLevel (Level.DEBUG);
		Logger.getLogger("LdapCommunication").setAdditivity (false);
		
		Layout layout = new PatternLayout("%d - %m%n");
		Logger.getLogger("LdapCommunication").addAppender(new ConsoleAppender (layout));		
	}
	

	public static void main(String[] args) {
		String server = null;
		String baseDN = null;
		String type = null;
		String user = null;
		String password = null;
		String domain = null;
		boolean debug = false;
		
		// Each option is matched case-insensitively and, except -d, takes the next argument as its
		// value by advancing i; a repeated option keeps its last value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-server")) {
				server = args[++i];
			}
			if (args[i].equalsIgnoreCase("-basedn")) {
				baseDN = args[++i];
			}
			if (args[i].equalsIgnoreCase("-type")) {
				type = args[++i];
			}
			if (args[i].equalsIgnoreCase("-uid")) {
				user = args[++i];
			}
			if (args[i].equalsIgnoreCase("-pwd")) {
				password = args[++i];
			}
			if (args[i].equalsIgnoreCase("-domain")) {
				domain = args[++i];
			}
			if (args[i].equalsIgnoreCase("-d")) {
				debug = true;
			}
		}
		
		if (server == null) {
			System.out.println("Server cannot be null. ");
			displayUsage();
			System.exit(-1);
		}
		// A missing type counts as Exchange, so the domain check below still applies; e.g. -type
		// zimbra blanks the domain and passes the check.
		if (type != null && !type.equalsIgnoreCase("exchange")) domain = ""; // Do not require domain name for Zimbra and others
		if (domain == null) {
			System.out.println("Domain cannot be null. ");
			displayUsage();
			System.exit(-1);
		}		
	
		try {
			if (debug) {
				configLogging ();
			}
			connect (server, domain, baseDN, type, user, password);
		} catch (VelroniaException e) {
			if (e.getCause() != null) {
				Throwable deeper = e.getCause();
				if (deeper instanceof CommunicationException) {
					System.out.println("Unable to connect to remote host. " + deeper.getMessage());
					return;
				}
			}
			System.out.println("Error: " + e.getMessage());
		}
	}

	private static void connect (String server, String domain, String baseDN, String type, String user, String password) throws VelroniaException {
		LdapDirectory ldap;
		
		// Type null or exchange selects ltExchange, zimbra selects ltZimbra, and any other value
		// selects ltGeneric with search attributes uid, an empty string and an inetorgperson
		// filter.
		if (type != null && !type.equalsIgnoreCase("exchange")) {
			if (type.equalsIgnoreCase("zimbra")) {
					ldap = LdapFactory.getInstance().createDirectory (LdapFactory.LdapType.ltZimbra);
					System.out.println("Connecting to Zimbra");
			} else {
				ldap = LdapFactory.getInstance().createDirectory (LdapFactory.LdapType.ltGeneric);
				System.out.println("Connecting to generic LDAP");
				((GenericLdap)ldap).setSearchAttributes("uid", "", "(objectclass=inetorgperson)");
			}
		} else {
			ldap = LdapFactory.getInstance().createDirectory (LdapFactory.LdapType.ltExchange);
			System.out.println("Connecting to Microsoft AD");
		}
		
		List<String> fetchedBaseDN = null;
		// The server's DN list is fetched and printed whenever the base DN or the user is missing,
		// so a run without -uid only lists them.
		if (baseDN == null || user == null) {
			fetchedBaseDN = ldap.getDNs(server);
			for (String oneBaseDN : fetchedBaseDN) {
				System.out.println(oneBaseDN);
			}
		}
		
		// Without -basedn the first reported DN becomes the search base; an empty list ends the
		// run.
		if (baseDN == null) {
			if (fetchedBaseDN == null || fetchedBaseDN.size() == 0) {
				System.out.println("--------------------------------------");
				System.out.println("Unable to fetch BaseDN.");
				return;
			}
			baseDN = fetchedBaseDN.get(0);
		}
		if (user == null) return;

		LdapUser ldapUser;
		// A null result is treated as failed validation.
		ldapUser = ldap.validateUser(user, password, domain, server, baseDN);
		if (ldapUser == null) {
			System.out.println("--------------------------------------");
			System.out.println("Unable to validate user credentials. ");
			return;
		}
		System.out.println("--------------------------------------");
		System.out.println("User is valid.");
		// Prints the raw mail attribute, so a user without one shows null.
		System.out.println("Email: " + ldapUser.getMail());
	}

	
	private static void displayUsage() {
		System.out.println("Usage:");
		System.out.println("------");
		System.out.println("LdapTesterApp options value");
		System.out.println();
		System.out.println("Options:");
		System.out.println("--------");
		System.out.println("\t-server [HostName Or IPAddress] - Mandatory");
		System.out.println("\t-domain [AD Domain Name] - Mandatory");
		System.out.println("\t-basedn [BaseDN] - if blank, a value will be fetched");
		System.out.println("\t-uid [User ID] - if blank, a dummy value will be sent");
		System.out.println("\t-pwd [Password] - if blank, a dummy value will be sent");
		System.out.println("\t-type [LDAP Type] - if blank, Exchange is assumed. Possible values are Exchange, Zimbra, Generic");
		System.out.println("\t-d - Display DEBUG logs");
	}
	  

}
