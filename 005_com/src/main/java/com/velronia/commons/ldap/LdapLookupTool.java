/*
 * Command-line tool: main reads flag and value pairs from args, requires a server and a bind
 * password, can turn on console logging, and then hands over to runLookup. runLookup gets a
 * directory implementation from LdapFactory according to the type, prints the group DNs when the
 * group or the user is missing, and falls back to the first group. It then validates the user and
 * prints the mail address. Errors from the directory are printed rather than rethrown, and for
 * connection failures the cause's message is shown.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.Iterator;
import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import unnamed.StringDecoder;

/*
 * Command-line tool that lists the LDAP groups of a server and looks up the mail address of a user.
 */
public class LdapLookupTool {

	// Prints the command-line usage
	private static void printUsage() {
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();

		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
	}

	// -------------------------------------------------------------------------
	/*
	 * Configures logging to the console. This method sets the logging level to DEBUG.
	 */
	public static void configureLogging() {

		// Logging level
		Logger.getLogger("").setLevel(Level.DEBUG);
		Logger.getLogger("").setAdditivity(false);

		// Console output
		String pattern = StringDecoder.xorDecode("");
		// Each call adds another ConsoleAppender to the same logger, so calling this twice prints
		// every message twice.
		PatternLayout patternLayout = new PatternLayout(pattern);
		ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout);
		Logger.getLogger("").addAppender(consoleAppender);
	}

	// ---------------------------------------------------------------------------------------------------
	private static void runLookup(String server, String pwdBind, String gid, String type, String uid, String password) throws VelroniaException {

		// A null type, or the first fixed type name, selects the Exchange directory; the second
		// name selects Zimbra, and any other value falls back to the generic directory.
		LdapDirectory ldapCom = null;
		if (type == null || type.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			ldapCom = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltExchange);
			System.out.println(StringDecoder.xorDecode(""));
		} else if (type.equalsIgnoreCase(StringDecoder.xorDecode(""))) { // Zimbra
			ldapCom = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltZimbra);
			System.out.println(StringDecoder.xorDecode(""));
		} else {
			// The cast below relies on the factory returning a GenericLdap for ltGeneric; its
			// search attributes are set to "uid" plus two empty values.
			ldapCom = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltGeneric);
			System.out.println(StringDecoder.xorDecode(""));
			((GenericLdap) ldapCom).setSearchAttributes("uid", "", "");
		}

		// Print the list of groups
		List<String> groups = null;
		// The groups are fetched and printed whenever gid or uid is missing, so a run that gives
		// both skips the listing.
		if (gid == null || uid == null) {
			groups = ldapCom.getDNs(server);
			for (Iterator<String> iterator = groups.iterator(); iterator.hasNext();) {
				String group = iterator.next();
				System.out.println(group);
			}
		}

		// If no group was specified get the group name from the arraylist we read earlier
		if (gid == null) {
			// With no group given and none found on the server, the tool prints a message and
			// stops.
			if (groups == null || groups.size() == 0) {
				System.out.println(StringDecoder.xorDecode(""));
				System.out.println(StringDecoder.xorDecode(""));
				return;
			}
			// The first listed group stands in for the missing gid.
			gid = groups.get(0);
		}

		// Without a uid there is no user to look up
		if (uid == null) {
			// Without a uid the run ends after listing the groups.
			return;
		}

		// Print the user mail address
		LdapUser ldapUser = ldapCom.validateUser(uid, password, pwdBind, server, gid);
		// A null result means the user was not found or not accepted, and the tool stops without
		// printing an address.
		if (ldapUser == null) {
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			return;
		}
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(ldapUser.getMail()).toString());
	}

	// ---------------------------------------------------------------------------------------------------
	public static void main(String[] args) {
		
		String server = null; // Ldap server address
		String gid = null; // User enter group name
		String type = null; // Ldap type
		String password = null; // User password
		String uid = null; // User uid
		String pwdBind = null; // Bind password
		boolean verbose = false; // Verbose

		// Each recognised flag takes the next argument as its value through ++i; because the
		// checks are separate ifs, that value is then also tested against the later flags. A flag
		// given as the last argument makes args[++i] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				server = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				gid = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				type = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				uid = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				password = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				pwdBind = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				verbose = true;
			}
		}
		if (server == null) {
			System.out.println(StringDecoder.xorDecode(""));
			printUsage();
			// A missing server ends the process with status -1 after the usage text.
			System.exit(-1);
		}
		// For any type other than null or the one named value, the bind password is set to empty,
		// so the check below only demands one for that default type.
		if (type != null && !type.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			pwdBind = "";
		}
		if (pwdBind == null) {
			System.out.println(StringDecoder.xorDecode(""));
			printUsage();
			System.exit(-1);
		}

		try {

			if (verbose) {
				configureLogging();
			}

			runLookup(server, pwdBind, gid, type, uid, password);

		} catch (VelroniaException exception) {
			// A connection failure prints the underlying cause's message; any other error prints
			// the exception's own message, and in both cases main returns normally.
			if (exception.getCause() != null && exception.getCause() instanceof CommunicationException) {
				Throwable cause = exception.getCause();
				System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(cause.getMessage()).toString());
			} else {
				System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(exception.getMessage()).toString());
			}
		}
	}
}
