package com.velronia.xeams.commands;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.xeams.config.AppConfig;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import unnamed.StringDecoder;

/**
 * LDAP Authenticator, checks whether a user can be found on an LDAP server,
 * searching the default base and any additional LDAP branches from the configuration.
 */
public class LdapAuthenticator {

	public static void main(String[] args) {
		try {
			if ( authenticate ( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
					StringDecoder.decode(""), StringDecoder.decode(""), 389) ) {
				System.out.println( StringDecoder.decode("") );
			}
			else {
				System.out.println( StringDecoder.decode("") );
			}
		} catch (VelroniaException e) {
			System.out.println( StringDecoder.decode("") + e.getMessage() );
		}
	}
	
	/**
	 * Authenticates a user against the LDAP stores 
	 * @param authAttribute, LDAP attribute used for authentication. 
	 * @param userId, user id used for authentication. 
	 * @param host, IP Address or LDAP server to use for authentication.
	 * @param userDomain, user domain of the user. 
	 * @param ldapScheme, value passed to the LDAP environment.
	 * @param port, the port number to connect to. 
	 * @return boolean, True if the user is authenticated else false
	 * @throws VelroniaException if the LDAP operation fails.
	 */
	
	public static boolean authenticate(String authAttribute, String userId, 
			String host, String userDomain,  String ldapScheme, int port ) throws VelroniaException {
		
		TokenHolder list = null;
		
		// Get the list of additional LDAP branches from the configuration.
		String additionalBranches = AppConfig.getInstance().getAdditionalLdapObjects();
		if ( additionalBranches!=null && additionalBranches.length()>0 ) {
			list = new TokenHolder(additionalBranches, "");
		}
		boolean isAuthenticated = authenticateWithBase (authAttribute, userId, host, userDomain, ldapScheme, port, "" ); 
		
		// Additional Branches? 
		if ( !isAuthenticated && list != null && list.size() > 0) {
			for (int i=0; i<list.size(); i++ ) {
				String base = list.get(i);
				isAuthenticated = authenticateWithBase (authAttribute, userId, host, userDomain, ldapScheme, port, base ); 
				if ( isAuthenticated) {
					break;
				}
			}
		}
		return isAuthenticated;
		
	}
		
	public static boolean authenticateWithBase(String authAttribute, String userId, 
			String host, String userDomain,  String ldapScheme, int port, String base ) throws VelroniaException {
		
		LdapAuthenticator authenticator = new LdapAuthenticator();

		boolean isAuthenticated = false;
		Hashtable env = new Hashtable();
		env.put(StringDecoder.decode(""), StringDecoder.decode(""));

		// Server address built from the host and the port
		String ldap = ""+host+""+port;
		
		env.put(StringDecoder.decode(""), ldap );

		String principal = StringDecoder.decode("") + userDomain;
		env.put(StringDecoder.decode(""), "");
		env.put(StringDecoder.decode(""), principal);
		env.put(StringDecoder.decode(""), ldapScheme);
		
		InitialLdapContext ldapContext = null;
		
		try 
		{
			ldapContext = new InitialLdapContext(env, null);
	
			String namingContext = LdapAuthenticator.fetchNamingContext(ldapContext);

			String searchBase ="";
			String userIdValue = userId == null ? null : (String) Rdn.escapeValue(userId);
			
			if ( base.equals(StringDecoder.decode("")) ) {
				searchBase = StringDecoder.decode("") + userIdValue + "" + namingContext;
			}
			else {
				searchBase = StringDecoder.decode("") + base + StringDecoder.decode("") + userIdValue + "" + namingContext;
			}
			String filterValue = escapeFilterValue(authAttribute);
			String searchFilter = StringDecoder.decode("") + filterValue + StringDecoder.decode("") + 
				filterValue + StringDecoder.decode("");
			
			NamingEnumeration answer = ldapContext.search( searchBase, searchFilter, null );

			// this is check if the user exists on the LDAP server.
			if (answer.hasMore()) 
			{
				Attributes attrs = ((SearchResult) answer.next( ) ).getAttributes();
				// Attribute value returned by the LDAP server for the user
				String attributeValue = (String) attrs.get( StringDecoder.decode("") ).get( );
				isAuthenticated = true;				
			}
		} catch (NamingException e) {
			throw new VelroniaException(e.getMessage() , e);
		}
		finally {
			if ( ldapContext != null ) {
				try {
					ldapContext.close();
				} catch (NamingException e) {
				}
			}
		}
		return isAuthenticated;
	}
	
	/**
	 * Escapes characters that have a special meaning in LDAP search filters.
	 */
	private static String escapeFilterValue( String value ) {
		if ( value == null ) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	
	private static String fetchNamingContext( DirContext ctx )  throws NamingException {

		SearchControls cons = new SearchControls();
		cons.setSearchScope(SearchControls.OBJECT_SCOPE);
        String returnedAttributes[] = { StringDecoder.decode("") };
        
        cons.setReturningAttributes(returnedAttributes);

		NamingEnumeration answer = ctx.search( "", StringDecoder.decode(""), cons );
		Attributes attrs = ((SearchResult) answer.next()).getAttributes();
		String tempString = (String) attrs.get( StringDecoder.decode("") ).get();
		//getting the domain name based on the naming context
		String domainDN = StringDecoder.decode("") + tempString.split( StringDecoder.decode("") )[1];
		return domainDN;
	}
	
}
