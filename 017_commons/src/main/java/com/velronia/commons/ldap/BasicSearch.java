/*
 * Opens an LDAP connection from a configuration's environment map and runs searches on it with one
 * fixed set of search controls. The constructor creates the InitialLdapContext once, and every
 * performSearch call reuses that context and the controls given at construction. NamingExceptions
 * from either step are rethrown as LDAPException carrying only the exception's text.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Wraps JNDI search on LDAP context
 *
 */
public class BasicSearch {
	private LdapContext ctx;
	private SearchControls control;
	
	public BasicSearch(LdapConfiguration data, SearchControls control) throws LDAPException {
		try {
			// With LdapCommunication debug logging on, the environment is logged with the
			// credentials entry hidden, unless the system property show.pwd.4.ldap is true.
			if(LoggingFW.isDebugEnabled("LdapCommunication")){
	    		Set<String> skipAttribs = new HashSet<>();
	    		skipAttribs.add(Context.SECURITY_CREDENTIALS);
	    		
	    		if(System.getProperty("show.pwd.4.ldap", "false").equals("true")){
	    			skipAttribs = null;    // pass null for showing password
	    		}
	    		LoggingFW.log(10000, "LdapCommunication", "Environment for BaseSearch: \r\n" + TGlob.printMapToString(data.getConfigurationData(), skipAttribs));
			}
			this.control = control;
			ctx = new InitialLdapContext(data.getConfigurationData(), null);
		} catch (NamingException e) {
			throw new LDAPException(e.toString());
		}
	}

	public NamingEnumeration<SearchResult> performSearch(String filter, String base) throws LDAPException {
		try {
			// The method takes the filter first, but JNDI expects the base name first, so the
			// arguments are passed in swapped order.
			return ctx.search(base, filter, control);
		} catch (NamingException ex) {
			throw new LDAPException(ex.toString());
		}
	}
}
