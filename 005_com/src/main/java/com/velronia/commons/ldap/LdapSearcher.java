package com.velronia.commons.ldap;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import unnamed.StringDecoder;

/**
 * Works as a wrapper to issue LDAP search command based on context and controls.
 */
public class LdapSearcher {

    private LdapContext context;
	private SearchControls controls;
	
	/**
	 * Provides an instance that uses an Ldap Configuration for Ldap connection and search control. 
	 * @param client The client whose environment is used to open the context
	 * @param searchControls The controls used for every search
	 * @throws LDAPException
	 */
	public LdapSearcher( LdapClient2 client, SearchControls searchControls ) throws LDAPException {
		try {
			if (LoggingFW.isDebugEnabled("LdapCommunication")) {
				Set<String> keys = new HashSet<String>();
				keys.add(StringDecoder.xorDecode(""));
				String tmp = System.getProperty(StringDecoder.xorDecode(""), "false");
				if ( tmp.equals(StringDecoder.xorDecode(""))) {
					keys = null;
				}

				LoggingFW.log(10000, "LdapCommunication", 
						StringDecoder.xorDecode("") + 
				CommonUtil.formatMap(client.getEnvironment(), keys));
			}
			
			this.controls = searchControls;
			context = new InitialLdapContext( client.getEnvironment() , null);
		} catch (NamingException e) {
			throw new LDAPException( e.toString());
		}
	}
	
	/**
	 * Run's an LDAP search based on provided filter and base path.
	 * The search controls are set in the constructor. 
	 * It is the caller's responsibility to close the enumeration.
	 * @param filter Usually it's the filter
	 * @param base The base. e.g. it's o=velronia if you are connected to o=workgroup but want to 
	 * only restrict the search to o=velronia 
	 * @return The naming enumeration of all the entries found. Would return an empty one i no entries
	 * are found. 
	 * @throws LDAPException If an exception takes place.
	 */
	public NamingEnumeration<SearchResult> search(String filter, String base ) throws LDAPException  {
		try {
			return context.search(base, filter, controls);
		} catch ( NamingException e) {
			throw new LDAPException( e.toString());
		}
	}

}
