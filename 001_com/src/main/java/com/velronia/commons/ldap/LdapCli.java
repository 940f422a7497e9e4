/*
 * Parses command-line flag/value pairs into local settings, checks that the required ones are
 * present, and runs one directory lookup. main exits with status -1 when root is missing, or when
 * baseDn is missing for the default type, then turns on debug logging if asked and calls
 * runLookup. runLookup picks a directory flavour through LdapFactory and lists the DNs under root
 * when domain or user is absent. It takes the first DN as the domain and, given a user, validates
 * the credentials and prints the entry's mail.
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

/**
 * Command line tool that looks up a user on an LDAP server.
 */
public class LdapCli {
	
	/**
	 * The main method.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		String root = null;
		String domain = null;
		String type = null;
		String user = null;
		String pwd = null;
		String baseDn = null;
		boolean verbose = false;
		
		// Each argument is compared case-insensitively with a decoded flag name. A value flag
		// reads the following argument through ++i, so the loop's own i++ then moves past that
		// value.
		for (int i=0; i<args.length; i++) {
			if (args[i].equalsIgnoreCase(StringDecoder.decode(""))){
				root = args[++i];
			}	
			if (args[i].equalsIgnoreCase(StringDecoder.decode(""))){
				domain = args[++i];
			}	
			if (args[i].equalsIgnoreCase(StringDecoder.decode(""))){
				type = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.decode(""))){
				user = args[++i];
			}	
			if (args[i].equalsIgnoreCase(StringDecoder.decode(""))){
				pwd = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.decode(""))){
				baseDn = args[++i];
			}
			if (args[i].equalsIgnoreCase(StringDecoder.decode(""))){
				verbose = true;
			}
		}
		
		// root is the only setting every run needs, so its absence stops the program before any
		// connection is attempted.
		if (root == null){
			System.out.println(StringDecoder.decode(""));
			printUsage();
			System.exit(-1);
		}
		
		// The default type (absent, or equal to the decoded name) searches from an explicit baseDn
		// and so requires one.
		if (type == null || type.equalsIgnoreCase(StringDecoder.decode(""))){
			if (baseDn == null){
				System.out.println(StringDecoder.decode(""));
				printUsage();
				System.exit(-1);
			}
		} else {
			baseDn = "";		// - Irrelevant value. We are not going to use it
		}
		
		try {
			// Logging is configured only on request, before runLookup, so that the lookup's debug
			// output reaches the console.
			if (verbose){
				configureLogging();
			}
			
			runLookup(root, baseDn, domain, type, user, pwd);
		} catch (VelroniaException e) {		
			// A wrapped CommunicationException is reported by its own message, which is the
			// connection error itself. Any other failure is reported by the VelroniaException's
			// message. Nothing is rethrown, so main returns normally.
			if (e.getCause() != null){
				Throwable t = e.getCause();
				if (t instanceof CommunicationException){
					System.out.println(StringDecoder.decode("") + t.getMessage());
    			} else {
    				System.out.println(StringDecoder.decode("") + e.getMessage());
    			}
			} else {
				System.out.println(StringDecoder.decode("") + e.getMessage());
			}			
		}
	}
	
	/**
	 * Prints usage
	 */
	private static void printUsage(){
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
	}

	/**
	 * Runs lookup
	 * 
	 * @param root
	 * @param baseDn
	 * @param domain
	 * @param type
	 * @param user
	 * @param pwd
	 * 
	 * @throws VelroniaException 
	 */
	private static void runLookup(String root, String baseDn, String domain, String type, String user, String pwd) throws VelroniaException {
		LdapDirectory ldapclient;
		// An absent type, or one matching the first decoded name, gives the Exchange directory,
		// and a match on the second name gives Zimbra. Any other value gives the generic
		// directory, whose search attributes are set to uid.
		if (type == null || type.equalsIgnoreCase(StringDecoder.decode(""))){
			ldapclient = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltExchange);		// - Expect exchange server
			System.out.println(StringDecoder.decode(""));
		} else if (type.equalsIgnoreCase(StringDecoder.decode(""))){
			ldapclient = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltZimbra);		// - Expect zimbra server
			System.out.println(StringDecoder.decode(""));		
		} else {
			ldapclient = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltGeneric);
			System.out.println(StringDecoder.decode(""));
		
			GenericLdap ldapclient_h = (GenericLdap) ldapclient;		// - we know for sure it is of type GenericLdap
			ldapclient_h.setSearchAttributes("uid", "", "");
		}
		
		List rootAttributeValues = null;
		if (domain == null || user == null){
			// The DNs under root are listed only when a domain or user is missing, and are kept so
			// that the first one can serve as the domain. For example, if getDNs returns [a, b],
			// both are printed and domain becomes a.
			for (Iterator it=(rootAttributeValues = ldapclient.getDNs(root)).iterator(); it.hasNext(); ){
				String value = (String)it.next();
				System.out.println(value);
			}
		}
		
		// - If only root is there then print all possible domains and exit
		if (domain == null){
			// Without a domain and without any DN to fall back on, validation cannot run, so the
			// method prints two messages and stops.
			if (rootAttributeValues == null || rootAttributeValues.size() == 0){
				System.out.println(StringDecoder.decode(""));
				System.out.println(StringDecoder.decode(""));
				return;
			}
			domain = (String)rootAttributeValues.get(0);		// - take the first domain
		}
		// With no user, the run ends once the DN listing is done.
		if (user == null){
			return;
		}
		
		// - Find the user
		LdapUser entry;
		// A null result from validateUser means the user was not found or was rejected, so the
		// method prints two messages and returns without touching entry.
		if ((entry = ldapclient.validateUser(user, pwd, baseDn, root, domain))==null){
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			return;
		}

		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + entry.getMail());
	}
	
	/**
	 * Configures logging. This method is not expected to be called unless the verbose flag is on
	 */
	public static void configureLogging(){
		Logger root = Logger.getLogger("");
		// The logger gets DEBUG level and stops passing events to its parents. Each call adds one
		// more console appender with the decoded pattern.
		root.setLevel(Level.DEBUG);
		root.setAdditivity(false);

		PatternLayout layout = new PatternLayout(StringDecoder.decode(""));
		root.addAppender(new ConsoleAppender(layout));
	}
}
