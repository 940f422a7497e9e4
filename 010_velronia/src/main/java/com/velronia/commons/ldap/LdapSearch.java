package com.velronia.commons.ldap;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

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
 * The search class that encapsulates LDAP communication.
 */
public class LdapSearch {
	/** LDAP context */
	private LdapContext context;
	
	/** Search controls*/
	private SearchControls controls;

	/**
	 * Creates a search object bound to the environment of the given client
	 * @param 			ldapClient		LDAP client
	 * @param 			searchControls	Controls for the search
	 * @throws			LDAPException	If the LDAP context cannot be created
	 */
	public LdapSearch(LdapClient ldapClient, SearchControls searchControls) throws LDAPException {
		try {
			if (LoggingFW.isDebugEnabled("LdapCommunication")) {
				Set<String> blackList = new HashSet<String>(); 
				blackList.add(StringDecoder.decode(""));
				// a system property can switch off the exclusion list
				if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
					blackList = null;
				}
				final String envText = FileUtil.mapToString(ldapClient.getEnvironment(), blackList);
				LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + envText);
			}
			controls = searchControls;
			context = new InitialLdapContext(ldapClient.getEnvironment(), null);
		} catch (NamingException e) {
			throw new LDAPException(e.toString());
		}
	}

	/**
	 * Searches the LDAP repository using the search filter and search base
	 * @param 			filter						Search filter
	 * @param 			searchBase					Search base
	 * @return			Naming enumeration the contains the list of matching search results. The member of this enumeration are instances of {@link SearchResult}
	 * @throws 			LDAPException				If the search fails
	 */
	public NamingEnumeration<SearchResult> search(String filter, String searchBase) throws LDAPException {
		try {
			return context.search(searchBase, filter, controls);
		} catch (NamingException e) {
			throw new LDAPException(e.toString());
		}
	}
}
