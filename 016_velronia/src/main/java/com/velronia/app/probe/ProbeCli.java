/*
 * Command-line probe that reads flag/value arguments, requires a host and, for the Exchange path,
 * a password, then has probe open an LDAP directory of the type that mode selects. probe prints
 * the host's base DNs when the base DN or target is missing, falls back to the first one, and
 * validates the target if one was given, printing its mail. A VelroniaException from this work is
 * reported by main as one printed line.
 */
package com.velronia.app.probe;

import java.util.Iterator;
import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.GenericLdap;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.ldap.LdapFactory.LdapType;
import com.velronia.commons.ldap.LdapUser;

public class ProbeCli
{
	/**
	 * Prints the help text; main calls it before exiting with -1 when a required value is missing.
	 */
	private static void printUsage() {
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println();
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
	}

	public static void main(String []a) {
		String host=null;
		String baseDn= null;
		String mode=null;
		String target= null;
		String filter= null;
		String password= null;
		boolean isVerbose= false;;

		int i=0;
		// Each value flag reads the next argument through ++i and the closing i++ moves past it,
		// so checks later in the same pass test that value rather than the flag. The verbose flag
		// takes no value.
		while(i<a.length) {
			if(a[i].equalsIgnoreCase(unnamed.a_2.l(""))) host= a[++i];
			if(a[i].equalsIgnoreCase(unnamed.a_2.l(""))) baseDn= a[++i];
			if(a[i].equalsIgnoreCase(unnamed.a_2.l(""))) mode= a[++i];
			if(a[i].equalsIgnoreCase(unnamed.a_2.l(""))) target= a[++i];
			if(a[i].equalsIgnoreCase(unnamed.a_2.l(""))) filter= a[++i];
			if(a[i].equalsIgnoreCase(unnamed.a_2.l(""))) password= a[++i];
			if(a[i].equalsIgnoreCase(unnamed.a_2.l(""))) isVerbose= true;
			
			i++;
		}
		
		//======================================================
		// Verify parameters
		//======================================================
		if(host== null) {
			System.out.println(unnamed.a_2.l(""));
			printUsage();
			System.exit(-1);
		}
		// Only a missing mode, or the one mode value that probe maps to the Exchange directory,
		// needs a password; every other mode gets an empty one so the check below passes.
		if(mode!= null && !mode.equalsIgnoreCase(unnamed.a_2.l(""))) {
			password= "";
		}
		if(password== null) {
			System.out.println(unnamed.a_2.l(""));
			printUsage();
			System.exit(-1);
		}
		
		
		//======================================================
		// Run probe
		//======================================================
		try {
			if(isVerbose)
				configureLogging();
			probe(host, password, baseDn, mode, target, filter);
		}
		catch (VelroniaException e) {
			if(e.getCause()!= null) {
				Throwable e2= e.getCause();
				// A CommunicationException cause is reported with its own message instead of the
				// wrapper's.
				if(e2 instanceof CommunicationException) {
					System.out.println(unnamed.a_2.l("")+ e2.getMessage());
					return;
				}
			}
			System.out.println(unnamed.a_2.l("")+ e.getMessage());
		}
	}
	
	/**
	 * Opens the directory for the given mode, lists the base DNs when needed
	 * and looks up the target entry.
	 */
	private static void probe(String host, String password, String baseDn, String mode, String target, String filter) throws VelroniaException {
		LdapDirectory directory= null;
		if(mode!= null && !mode.equalsIgnoreCase(unnamed.a_2.l(""))) {
			if(mode.equalsIgnoreCase(unnamed.a_2.l(""))) {
				directory= LdapFactory.getInstance().createDirectory(LdapType.ltZimbra);
				System.out.println(unnamed.a_2.l(""));
			}
			else {
				directory= LdapFactory.getInstance().createDirectory(LdapType.ltGeneric);
				System.out.println(unnamed.a_2.l(""));
				((GenericLdap)directory).setSearchAttributes("uid", "", "");
			}
		}
		else {
			directory= LdapFactory.getInstance().createDirectory(LdapType.ltExchange);
			System.out.println(unnamed.a_2.l(""));
		}
		
		// Do we need to query the baseDN?
		List l= null;
		// DNs are fetched and printed whenever the base DN or the target is absent, serving both
		// as the fallback source and as the output of a list-only run.
		if(baseDn== null || target== null) {
			l= directory.getDNs(host);
			for (Iterator iterator = l.iterator(); iterator.hasNext();) {
				String s = (String) iterator.next();
				System.out.println(s);
			}
		}
		
		if(baseDn== null) {
			if(l== null || l.size()== 0) {
				System.out.println(unnamed.a_2.l(""));
				System.out.println(unnamed.a_2.l(""));
				return;
			}
			// With no base DN given, the first DN the host reported is used.
			baseDn= (String) l.get(0);
		}
		
		// No target means the run only listed DNs.
		if(target== null) {
			return;
		}
		
		LdapUser entry= directory.validateUser(target, filter, password, host, baseDn);
		if(entry== null) {
			System.out.println(unnamed.a_2.l(""));
			System.out.println(unnamed.a_2.l(""));
			return;
		}
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l(""));
		System.out.println(unnamed.a_2.l("")+ entry.getMail());
	}
	
	public static void configureLogging() {
        Logger.getLogger("").setLevel( Level.DEBUG );
        // Without additivity, events go only to the appender added here; each call adds one more
        // appender, so repeated calls duplicate output.
        Logger.getLogger("").setAdditivity(false);
        PatternLayout layout = new PatternLayout(unnamed.a_2.l(""));
        Logger.getLogger("").addAppender( new ConsoleAppender(layout) );
	}
}
