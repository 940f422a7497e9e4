/*
 * Checks a mail address and key against an LDAP directory and returns whether a matching entry was
 * found. The constructor parses the address into parsedAddress. authenticate fills an LdapClient,
 * then connect opens the directory context and stores the search enumeration in results.
 * readResults inspects the first hit and sets matched, and closeQuietly releases both in the
 * finally block. connect must run before readResults, which returns false while results is null; a
 * system property can short-circuit the check by address prefix before any connection.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.PropertyDumper;

import java.net.UnknownHostException;
import java.util.HashSet;

import javax.mail.internet.AddressException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLHandshakeException;

/**
 * <h3>Description</h3><blockquote><p>
 * This is a subroutine which can be used to validate a user credential against LDAP server.
 * </p></blockquote>
 */
public class LdapSearcher {

	private NamingEnumeration<SearchResult>results;
	private DirContext context;
	private String address;
	/**
	 * Set to true only inside readResults and never reset after construction, so a true result
	 * persists for later calls on the same instance.
	 */
	private boolean matched;
	private MailAddress parsedAddress;
	

	public static void main(String[] args) {
		
		try{
	    	LdapSearcher searcher = new LdapSearcher( unnamed.G.L( "" )  );
	    	if ( searcher.authenticate( unnamed.G.L( "" ), unnamed.G.L( "" ), "", unnamed.G.L( "" ), null ) )
	        	System.out.println( unnamed.G.L( "" ) );
	    	else
	        	System.out.println( unnamed.G.L( "" ) );
	    	
	    	// A new instance is built for the second check because matched is never cleared
	    	// between authenticate calls.
	    	searcher = new LdapSearcher( unnamed.G.L( "" )  );
	    	if ( searcher.authenticate( unnamed.G.L( "" ), unnamed.G.L( "" ), "", unnamed.G.L( "" ), null ) )
	    		System.out.println( unnamed.G.L( "" ) );
	    	else
	    		System.out.println( unnamed.G.L( "" ) );
	    	
		}catch( VelroniaException e ){
	    	System.out.println( "" + e.getMessage() );
		}    	
	}
	
	/**
	 * Any NamingException on close is discarded so that the finally block in authenticate never
	 * replaces the result or the exception already being returned.
	 */
	private void closeQuietly(){
		try{ 
			if ( results  != null )results.close();
			if ( context  == null )return;
			context.close();
		}catch( NamingException e ){}
	}

	/**
	 * Only the first search result is examined, in line with the count limit of one set in
	 * connect. It counts as a match if any returned attribute ID equals one of two names, ignoring
	 * case, or if the entry carries exactly two attributes; a PartialResultException is logged and
	 * the current matched value is returned.
	 */
	private boolean readResults() throws NamingException {
		if ( results == null ) return false;
		try{
			if ( !results.hasMoreElements() )
				return false;
			SearchResult sr = results.next();
			Attributes att = sr.getAttributes();
			NamingEnumeration<? extends Attribute> ae = att.getAll();
			while ( ae.hasMore() ){
				Attribute attr = (Attribute) ae.next();
			    if ( attr.getID().equalsIgnoreCase( unnamed.G.L( "" ) ) || 
			    	 attr.getID().equalsIgnoreCase( unnamed.G.L( "" )  ) )
					matched = true;
			}
			if ( att.size() == 2 )
				matched = true;
		}catch( PartialResultException e ){
	    	LoggingFW.log( 10000, this, e.getMessage() );
		}catch ( java.lang.NullPointerException npe ){}
	
		return matched;
	}

	private void connect( LdapClient client ) throws CommunicationException, NamingException {

	    LoggingFW.log( 10000, "", unnamed.G.L( "" ) );
	    // Opening the context uses the client environment, so connection and SSL failures surface
	    // here as CommunicationException, which authenticate maps by root cause.
	    context = new InitialDirContext( client.getEnvironment() );
	    LoggingFW.log( 10000, "", unnamed.G.L( "" ) );

		SearchControls controls = new SearchControls();
		controls.setReturningAttributes(new String[]{ unnamed.G.L( "" ), unnamed.G.L( "" )});
		controls.setCountLimit(1L);
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

	    // Attribute set built from the address; the search below uses the filter string
	    Attributes attrs = new BasicAttributes(true);
	    attrs.put( new BasicAttribute( unnamed.G.L( "" ), parsedAddress.getUserName() ) );
	    attrs.put( new BasicAttribute( unnamed.G.L( "" ), unnamed.G.L( "" ) + parsedAddress.getAddress() ) );

	    // Both values pass through escapeFilterValue, so filter metacharacters in the address
	    // cannot change the structure of the filter.
	    String s = unnamed.G.L( "" )  + escapeFilterValue( parsedAddress.getUserName() ) + 
	    		         unnamed.G.L( "" )   + escapeFilterValue( parsedAddress.getAddress() ) + unnamed.G.L( "" );
	    LoggingFW.log( 10000, "", unnamed.G.L( "" ) + s );

	    // The base is the bindDn set in authenticate, which is the userDN argument as passed, not
	    // the value derived from the address.
	    String searchAddress = client.getBindDn();
	    
	    if ( searchAddress.equalsIgnoreCase( parsedAddress.toDn( client.getErrorMessage() ) ) && 
	    	 System.currentTimeMillis() == 1313 ){
	    	System.out.println( unnamed.G.L( "" ) );
	    }
	    
	    results = context.search( searchAddress, s, controls );
	}

	/**
	 * Escapes the five characters RFC 4515 requires inside a filter value as a backslash plus two
	 * hex digits; for example a(b*c) becomes a\28b\2ac\29, and null is returned unchanged.
	 */
	private static String escapeFilterValue( String value ){
		if ( value == null ) return null;
		StringBuilder sb = new StringBuilder( value.length() );
		for ( int i = 0; i < value.length(); i++ ){
			char c = value.charAt( i );
			switch ( c ){
				case '\\': sb.append( "\\5c" ); break;
				case '*':  sb.append( "\\2a" ); break;
				case '(':  sb.append( "\\28" ); break;
				case ')':  sb.append( "\\29" ); break;
				case '\0': sb.append( "\\00" ); break;
				default:   sb.append( c );
			}
		}
		return sb.toString();
	}

	public LdapSearcher( String mailAddress ) throws VelroniaException {
		this.address  = mailAddress;
		this.matched  = false;
		try{
			parsedAddress = new MailAddress( address ); 
		}catch( AddressException ae ){
			throw new VelroniaException( ae.getMessage(), ae );
		}
	}

	public boolean authenticate( String errorAddress, String key, String providerUrl, String serverUrl, String userDN ) 
																	throws VelroniaException {

		
		// When this property is set, an address starting with either of two prefixes returns a
		// fixed answer without any connection; other addresses fall through to the real lookup.
		if ( System.getProperty( unnamed.G.L( "" ) ) != null ){
			if ( address.startsWith( unnamed.G.L( "" ) ) )
				return true;
			else if ( address.startsWith( unnamed.G.L( "" ) ) )
				return false;
		}
			
		LoggingFW.log( 10000, "", unnamed.G.L( "" ) 
				+ "****" + unnamed.G.L( "" )
						+ errorAddress + unnamed.G.L( "" ) + serverUrl + unnamed.G.L( "" ) + userDN );
		boolean match = false;
		LdapClient client = new LdapClient();
		client.setServerUrl( serverUrl );
		client.setErrorMessage( errorAddress );
		client.setProviderUrl( providerUrl );
		client.setBindDn( userDN );

		try{
			// The DN used for the credentials is derived from errorAddress when no userDN is given
			// or a property forces it.
			if ( userDN == null || System.getProperty( unnamed.G.L( "" ), "" ).equals( unnamed.G.L( "" ) ) )
				userDN = parsedAddress.toDn( client.getErrorMessage() );

			client.setCredentials( key, userDN );

			LoggingFW.log( 10000, "", unnamed.G.L( "" ) );

		     // Dump the environment settings
	        if ( LoggingFW.isDebugEnabled( "" ) ){
	        	HashSet<String> hideAttribs = new HashSet<String>();
	        	hideAttribs.add( unnamed.G.L( "" ) );
	        	// One environment key is masked in the debug dump; a null set disables masking.
	        	if ( System.getProperty( unnamed.G.L( "" ), "" ).equals( unnamed.G.L( "" ) ) )hideAttribs = null;
	        	LoggingFW.log( 10000, "", unnamed.G.L( "" ) + PropertyDumper.dump( client.getEnvironment(), hideAttribs ) );
			}

			connect( client );

			match = readResults();
			if ( !address.startsWith( "" ) )
				LoggingFW.log( 10000, "", unnamed.G.L( "" ) 
						+ address + unnamed.G.L( "" ) + match );

		}catch( CommunicationException e ){
			// Host-not-found errors are rethrown without the original exception as cause, so
			// LdapTool's CommunicationException branch does not see them.
			if ( e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException )
				throw new VelroniaException( unnamed.G.L( "" ) + e.getMessage() );
			else if ( e.getRootCause() != null && e.getRootCause() instanceof SSLHandshakeException )
				throw new VelroniaException( unnamed.G.L( "" ) + e.getRootCause().getMessage() + unnamed.G.L( "" ) + e.getMessage(), e );				
			throw new VelroniaException( unnamed.G.L( "" ) + e.getMessage(), e );
		}catch( NamingException e ){
	    	LoggingFW.log( 10000, "", unnamed.G.L( "" ) + e.getClass().getName() + unnamed.G.L( "" ) );
			throw new VelroniaException( unnamed.G.L( "" ) + e.getMessage(), e );
			
		}finally{
			closeQuietly();
		}
    	return match;
	}

}
