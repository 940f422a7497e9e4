/*
 * Opens one LDAP context from the environment that an LdapClient2 supplies, then reuses it with
 * the SearchControls fixed at construction for every later search call. When debug logging is on
 * for the LdapCommunication channel, the constructor first logs that environment through
 * FileUtil.mapToString. Any NamingException from creating the context or from searching is
 * rethrown as an LDAPException that carries only the exception's string form.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import unnamed.StringDecoder;

/**
 *	Helper class for LDAP connection  
 */
public class GenericLdapService extends LdapClient {
	/**
	 * Created once in the constructor and shared by all search calls on this instance.
	 */
	private LdapContext context ;
	private SearchControls controls ;

	public GenericLdapService(LdapClient2 connectionImpl, SearchControls controls) throws LDAPException {
		try {
			if ( LoggingFW.isDebugEnabled ("LdapCommunication") ) {
				// Keys handed to mapToString along with the environment. The set is replaced by
				// null when the system property check below matches; an unset property is read as
				// "false".
				Set<String> maskingCandidates = new HashSet<String>();
				maskingCandidates.add(StringDecoder.decode(""));
				if ( System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
					maskingCandidates = null ;  
				}
				LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("")+ FileUtil.mapToString(connectionImpl.getEnvironment(), maskingCandidates));
			}
	
			
			this.controls = controls ; 
			final Hashtable<String, String> environment = connectionImpl.getEnvironment();
			// The context is created only after controls is assigned, so a failure here leaves an
			// object that the caller never receives.
			this.context = new InitialLdapContext( environment , null);
		}
		catch( NamingException nex ) {
			// Only nex.toString(), which holds the class name and the message, reaches the
			// LDAPException.
			throw new LDAPException( nex.toString() );
		}
	}

	/**
	 * Searches below the given base using the given filter
	 * 
	 * @param filter  Search filter
	 * @param basePoint	Name of the context to search below
	 * @return	NamingEnumeration<SearchResult>
	 */
	public NamingEnumeration<SearchResult> search (String filter, String basePoint) throws LDAPException{
		try {
			// basePoint is passed first as the search name and filter second, the reverse of this
			// method's parameter order.
			return context.search( basePoint, filter, controls );
		}
		catch( NamingException nex ) {
			throw new LDAPException( nex.toString() );
		}
	}
}
