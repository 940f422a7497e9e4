/*
 * Wraps JNDI LDAP access behind LdapService: the searching operations open a DirContext through
 * createContext, run a subtree search, and walk each result's attributes, copying them onto
 * LdapUser fields chosen by the configurable attribute-name fields. searchUsers underlies
 * listMembers and listGroupNames, which only filter and project its result. authenticate and
 * findUser stop at the first entry whose attributes match the given identifiers and close the
 * context before returning. Attribute names and the base DN pattern live in protected fields set
 * by configure or the setters, so they must be set before a search for it to use them. Naming
 * failures become VelroniaException, except in findUser, which logs them and returns null.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

/**
 * Implements LDAP client.
 */
public class LdapClient implements LdapService
{
	/**
	 * Pattern with placeholders that buildDn fills in to form search filters; configure resets it
	 * to empty when given null or an empty string.
	 */
	protected String baseDn = ""; 	
	protected String uidAttribute = "uid";		
	/**
	 * Prefix of the bind principal built by buildFilter when no domain is given; configure falls
	 * back to uidAttribute when none is supplied.
	 */
	protected String searchAttribute = "uid";
	/**
	 * These names are compared with attribute IDs ignoring case, so while one keeps its empty
	 * default, no attribute with a non-empty ID reaches its branch; in searchUsers an empty
	 * groupAttribute therefore yields no users.
	 */
	protected String mailAttribute = "";
	protected String displayNameAttribute = "";
	protected String groupAttribute = "";
	protected String searchFilter = "";
	
	/**
	 * uidAttribute is stored as given, even null, while the other two fall back; for example
	 * configure("uid", "", null) leaves searchAttribute "uid" and baseDn empty.
	 */
	public void configure( String uidAttribute, String searchAttribute, String baseDn )
	{
		this.uidAttribute = uidAttribute;
		if ( searchAttribute != null && !searchAttribute.isEmpty())
			this.searchAttribute = searchAttribute;
		else
			this.searchAttribute = uidAttribute;

		if ( baseDn != null && !baseDn.isEmpty())
			this.baseDn = baseDn;
		else
			this.baseDn = "";
	}
	
	/**
	 * Search the LDAP directory with a filter built from {@link LdapClient#baseDn}. Only entries having a value
	 * of {@link LdapClient#groupAttribute} are returned; {@link LdapClient#uidAttribute},
	 * {@link LdapClient#displayNameAttribute} and {@link LdapClient#mailAttribute} are read as well.
	 */
	@Override
	public List<LdapUser> searchUsers( String ldapServer, String userDN, String userDomain, String password ) throws VelroniaException
	{	
		List<LdapUser> users = new ArrayList<LdapUser>();
		DirContext d = null;
		String searchBase = orEmpty(password);

		try
		{
			d = createContext( ldapServer, userDN, null, userDomain, password );

			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE);
			String filter = StringDecoder.decode( "");
			// The filter comes from the baseDn pattern with the escaped userDN and an empty
			// domain, replacing the value assigned just before; escaping keeps a name such as
			// "a*b" from acting as a wildcard by turning it into "a\2ab".
			filter = buildDn( escapeFilterValue( userDN), "");
			LoggingFW.log( 10000, "", StringDecoder.decode( "") + filter +  StringDecoder.decode( "") + searchBase );
			NamingEnumeration<SearchResult> answer = d.search( searchBase, filter, searchControls);

 			// Each search result gets a fresh LdapUser, so values never carry over between
 			// entries.
 			while ( answer.hasMoreElements()) 
			{	
				SearchResult sr = (SearchResult)answer.next ();
				Attributes attributes = sr.getAttributes ();
				LdapUser user = new LdapUser();
				
				if ( attributes != null) 
				{
					// Only entries where the group attribute was seen with a String first value
					// are kept in the result.
					boolean hasGroup = false;
					for (NamingEnumeration ae2 = attributes.getAll(); ae2.hasMoreElements(); ) 
					{
						Attribute attr = (Attribute)ae2.next();
						String id = attr.getID();

						// Only the first value decides whether the attribute is read at all; a
						// null or non-String first value skips it, and in the non-String case its
						// class name is logged.
						Object value = attr.get(0) ;
						if( value == null)
							continue;
						
						String decodedValue = "";

						if ( value instanceof String)
						{
							decodedValue = (String)value;
						
							// The branches are exclusive and checked in this order, so if two
							// configured names are equal, only the earlier branch receives the
							// attribute.
							if ( id.equalsIgnoreCase( groupAttribute ))
							{
								hasGroup = true;
								// All values are copied: the first goes into mail and the rest
								// through addEmail, so values "a", "b", "c" give mail "a" plus two
								// added emails.
								for ( NamingEnumeration ae3 = attr.getAll(); ae3.hasMoreElements(); ) 								
								{
									String value2 = ae3.nextElement().toString();
									if (user.mail == null)
										user.mail = value2;
									else
										user.addEmail( value2);
									
								}
							}
							else if ( id.equalsIgnoreCase( uidAttribute ))
							{
								user.setDisplayName(decodedValue.toString());
							}
							else if ( id.equalsIgnoreCase( displayNameAttribute ))
								user.setCommonName(decodedValue.toString());
							else if ( id.equalsIgnoreCase( mailAttribute ))
								user.setDn(decodedValue.toString());							
						}
						else
							LoggingFW.log( 10000, "", StringDecoder.decode( "") + value.getClass().getName());
					}
					
					// Entries without the group attribute are dropped silently rather than logged.
					if (hasGroup)
					{
						if ( LoggingFW.isDebugEnabled( ""))
							LoggingFW.log( 10000, "", StringDecoder.decode( "") + user.displayName + StringDecoder.decode( "") + user.getMail());
						users.add( user);
					}
				}
			}
			d.close();			
		}
		catch ( CommunicationException ex) 
		{
			// A CommunicationException whose root cause is neither of these two types is not
			// rethrown, so the method goes on to return whatever users were gathered before the
			// failure, possibly none.
			if ( ex.getRootCause() != null && ex.getRootCause() instanceof UnknownHostException)
			{
				throw new VelroniaException( StringDecoder.decode( "") + ex.getMessage());
			}
			else if ( ex.getRootCause() != null && ex.getRootCause() instanceof SSLHandshakeException)
			{
				throw new VelroniaException( StringDecoder.decode( "") + ex.getRootCause().getMessage() + StringDecoder.decode( "") + ex.getMessage(), ex);
			}
		}
		catch ( NamingException ex) 
		{
			// Any other naming failure is wrapped with its cause kept.
			throw new VelroniaException(ex.getMessage(), ex);
		}

		return users;
	}	

	@Override
	public List<LdapGroup> searchGroups( String ldapServer, String userDN,
			String userDomain, String password, List<LdapUser> users)
			throws VelroniaException 
	{
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	@Override
	public List<String> listGroupMembers( String ldapServer, String userDN,
			String userDomain, String password)
			throws VelroniaException 
	{
		return null;
	}

	@Override
	public List<String> listMembers( String ldapServer, String userDN,
			String userDomain, String password, boolean warning)
			throws VelroniaException 
	{
		List<String> names = new ArrayList<>();
		List<LdapUser> users = searchUsers( ldapServer, userDN, userDomain, password);
		for ( int i = 0; i < users.size(); i++)
		{
			LdapUser user = (LdapUser)users.get( i);
			// With warning set, users without mail are logged at level 20000 and left out; without
			// it every user's displayName is added, including a null one.
			if ( warning && user.mail == null)
			{
				LoggingFW.log( 20000, this, StringDecoder.decode( "") + user.displayName + StringDecoder.decode( ""));				
			}
			else
			{
				names.add( user.displayName);
			}
		}
		return names;
	}
	@Override
	public List<String> listGroupNames( String ldapServer, String userDN,	String userDomain, String password) throws VelroniaException 
	{
		List<String> names = new ArrayList<>();
		List<LdapUser> users = searchUsers( ldapServer, userDN, userDomain, password);
		for ( int i = 0; i < users.size(); i++)
		{
			LdapUser user = (LdapUser)users.get( i);
			// Users whose getMail returns null are skipped, so the result can be shorter than the
			// search result.
			if ( user.getMail() != null)
				names.add( user.getMail());
		}
		return names;
	}	
	@Override
	/**
	 * The sole purpose of this method is to check quickly the credentials of an user. 
	 */
	public boolean authenticate ( String email, String currentHst, String userDN, String userDomain, String ldapServer, String password ) throws VelroniaException
	{
		LdapUser user = null;
		DirContext d = null;
		String searchBase = orEmpty( password);
		
		try
		{
			d = createContext( ldapServer, userDN, currentHst, userDomain, password );
	
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE);
			// The email is lower-cased and then escaped before it is put into the filter next to
			// groupAttribute; a null email fails here with a NullPointerException.
			String filter = "" + groupAttribute + StringDecoder.decode( "") + escapeFilterValue( email.toLowerCase()) + "";
			NamingEnumeration<SearchResult> answer = d.search( searchBase, filter, searchControls);
	
			while ( answer.hasMoreElements()) 
			{	
				SearchResult sr = (SearchResult)answer.next ();
				Attributes attributes = sr.getAttributes ();
				user = new LdapUser();
				
				if ( attributes != null) 
				{

					// An entry is accepted when either its uid attribute equals userDN or one of
					// its collected emails equals the given email, both ignoring case.
					boolean authenticated = false;
					for (NamingEnumeration ae2 = attributes.getAll(); ae2.hasMoreElements(); ) 
					{
						Attribute attr = (Attribute)ae2.next();
						String id = attr.getID();
	
						Object value = attr.get(0) ;
						if( value == null)
							continue;
						
						String decodedValue = "";
	
						if ( value instanceof String)
						{
							decodedValue = (String)value;
						
							if ( id.equalsIgnoreCase( groupAttribute ))
							{
								// Unlike searchUsers, every value goes through addEmail, so the
								// email array comparison below sees all of them.
								for ( NamingEnumeration ae3 = attr.getAll(); ae3.hasMoreElements(); ) 								
									user.addEmail( ae3.nextElement().toString());
							}
							else if ( id.equalsIgnoreCase( uidAttribute ))
							{
								user.setDisplayName(decodedValue.toString());
								if ( user.getDisplayName().equalsIgnoreCase( userDN))
									authenticated = true;
							}
							else if ( id.equalsIgnoreCase( displayNameAttribute ))
								user.setCommonName(decodedValue.toString());
							else if ( id.equalsIgnoreCase( mailAttribute ))
								user.setDn(decodedValue.toString());							
						}
					}
					
					
					if ( user.getEmailArray() != null) 
					{
						Object emails[] = user.getEmailArray();
						for ( int i = 0; i < emails.length; i++)
						{
							Object object = emails[ i];
							if ( object.toString().equalsIgnoreCase( email))
								authenticated = true;
						}
					}
					
					// Returns on the first accepted entry and closes the context first, so later
					// results are never read.
					if ( authenticated)
					{
						d.close();
						return true;
					}
				}
			}
			// Reached when no entry matched, including when the search returned nothing.
			d.close();	
			return false;
		}
		catch ( CommunicationException ex) 
		{
			// Every CommunicationException is rethrown, with the message chosen by the type of the
			// root cause; only the SSL handshake case keeps the original exception as cause.
			if ( ex.getRootCause() != null && ex.getRootCause() instanceof UnknownHostException)
				throw new VelroniaException( StringDecoder.decode( "") + ex.getMessage());
			else if ( ex.getRootCause() != null && ex.getRootCause() instanceof SSLHandshakeException)
				throw new VelroniaException( StringDecoder.decode( "") + ex.getRootCause().getMessage() + StringDecoder.decode( "") + ex.getMessage(), ex);
			else if ( ex.getRootCause() != null && ex.getRootCause() instanceof ConnectException)
				throw new VelroniaException( StringDecoder.decode( "") + ex.getRootCause().getMessage());
			else 
				throw new VelroniaException( StringDecoder.decode( "") + ex.getMessage());
		}
		catch ( NamingException ex) 
		{
			// Logged at two levels and then rethrown without the original exception as cause.
			LoggingFW.log( 10000, "", StringDecoder.decode( "") + ex.getMessage());
			LoggingFW.log( 40000, this, StringDecoder.decode( "") + ex.getMessage());	
			throw new VelroniaException( StringDecoder.decode( "") + ex.getMessage());
		}

	}
	
	@Override
	public LdapUser findUser(String userDN, String dummy, String userDomain, String ldapServer, String password )
	{
		LoggingFW.log( 10000, "", StringDecoder.decode( "") + userDN + StringDecoder.decode( "") + userDomain + StringDecoder.decode( "") + ldapServer + StringDecoder.decode( "") + password);

		DirContext d = null;
		String searchBase = orEmpty(password);

		try
		{
			d = createContext( ldapServer, userDN, userDomain, dummy, password );
		
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE);
			String filter = StringDecoder.decode( "");
			filter = "" + uidAttribute + StringDecoder.decode( "") + userDN + "";
			// The search uses this pattern-based filter built from escaped userDN and userDomain,
			// not the uid-based string assembled just above.
			String dn 	= buildDn( escapeFilterValue( userDN), escapeFilterValue( userDomain));
			LoggingFW.log( 10000, "", StringDecoder.decode( "") + searchBase + StringDecoder.decode( "") + dn );
			NamingEnumeration<SearchResult> answer =  d.search( searchBase, dn, searchControls);
	 			while ( answer.hasMoreElements()) 
			{	
				SearchResult sr = (SearchResult)answer.next ();
				Attributes attributes = sr.getAttributes ();
				LdapUser user = new LdapUser();
				
				if ( attributes != null) 
				{
					// Unlike authenticate, acceptance depends only on the uid attribute equalling
					// userDN ignoring case; group values are collected but not compared.
					boolean authenticated = false;
					for (NamingEnumeration ae2 = attributes.getAll(); ae2.hasMoreElements(); ) 
					{
						Attribute attr = (Attribute)ae2.next();
						String id = attr.getID();
	
						Object value = attr.get(0) ;
						if( value == null)
							continue;
						
						String decodedValue = "";
	
						if ( value instanceof String)
						{
							decodedValue = (String)value;
						
							if ( id.equalsIgnoreCase( groupAttribute ))
							{
								for ( NamingEnumeration ae3 = attr.getAll(); ae3.hasMoreElements(); ) 								
								{
									String value2 = ae3.nextElement().toString();
									if (user.mail == null)
										user.mail = value2;
									else
										user.addEmail( value2);
								}
							}
							else if ( id.equalsIgnoreCase( uidAttribute ))
							{
								user.setDisplayName(decodedValue.toString());
								if ( user.getDisplayName().equalsIgnoreCase( userDN))
									authenticated = true;
							}
							else if ( id.equalsIgnoreCase( displayNameAttribute ))
								user.setCommonName(decodedValue.toString());
							else if ( id.equalsIgnoreCase( mailAttribute ))
								user.setDn(decodedValue.toString());							
								
						}
					}
					
					// The first accepted entry is returned with the context closed; entries that
					// do not match are discarded.
					if ( authenticated)
					{
						LoggingFW.log( 10000, "", StringDecoder.decode( "") + user.displayName + StringDecoder.decode( "") + user.mail );
						d.close();
						return user;
					}
				}
			}
			d.close();
		}
		catch ( NamingException ex) 
		{
			LoggingFW.log( 10000, "", StringDecoder.decode( "") + ex.getMessage());
			LoggingFW.log( 40000, this, StringDecoder.decode( "") + ex.getMessage());				
		}
		LoggingFW.log( 10000, "", StringDecoder.decode( "") + userDN + StringDecoder.decode( "") + password );
		
		// Reached both when nothing matched and after a caught NamingException.
		return null;
		
	}	
	@Override
	public List<String[]>  searchAttributes( String ldapServer, String userDN, String userDomain, String password ) throws VelroniaException
	{	
		// Always returns a new empty list.
		return new ArrayList<>();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getMailsForUser ( String ldapServer ) throws VelroniaException
	{
		List<String> emails = new ArrayList<String>();

		try
		{
			DirContext d = null;
			// All credential arguments are null, so createContext takes its no-username branch and
			// sets no password.
			d = createContext( ldapServer, null, null, null, null );

			// Reads a single named attribute of the entry with the empty name rather than running
			// a search.
			NamingEnumeration<?> answer = d.getAttributes("", new String[] {StringDecoder.decode( "")}).getAll();
 			if ( answer == null)
 				return emails;
 			
 			while ( answer.hasMore())
			{
				Attribute  attribute = (Attribute)answer.next();
				// Each attribute's string form is split on spaces by TGlob.csvToList and every
				// part is appended.
				emails.addAll( TGlob.csvToList( attribute.toString(), " " ));
			}

		}
		catch ( NamingException ex) 
		{
			throw new VelroniaException(ex.getMessage(), ex);
		}

		return emails;
	}	
	
	/**
	 * Builds the principal used to bind to the LDAP server.
	 */
	private String buildFilter( String userDN, String domain, String currentHst )
	{
		// Without a domain the principal is searchAttribute, a separator and userDN, with
		// currentHst appended only when a host is given and a system property does not match; with
		// a domain it is userDN, a separator and the domain.
		if ( domain == null || domain.length() <= 0)
		{
			if ( currentHst != null && !currentHst.isEmpty())
			{
				if ( System.getProperty( StringDecoder.decode( ""), "").equalsIgnoreCase( StringDecoder.decode( "")))
					return searchAttribute + StringDecoder.decode( "") + userDN;
				else
					return searchAttribute + StringDecoder.decode( "") + userDN + "" + currentHst;
			}
			else
				return searchAttribute + StringDecoder.decode( "") + userDN;
		}
		else
			return userDN + StringDecoder.decode( "") + domain;
	}

	/**
	 * Convert a String to an empty string if it is null or empty. 
	 */
	protected String orEmpty( String s)
	{
		// Null and empty both give an empty string, so callers never receive null.
		if ( s == null || s.isEmpty())
			return "";
		else
			return s;
	}

	/**
	 * Escapes a value for use inside an LDAP search filter (RFC 4515).
	 */
	private static String escapeFilterValue( String value)
	{
		// Null passes through unchanged rather than becoming an empty string.
		if ( value == null)
			return null;
		StringBuilder sb = new StringBuilder( value.length());
		for ( char c : value.toCharArray())
		{
			// Only the five characters special in filters are replaced by backslash and two hex
			// digits, so "(cn=*)" becomes "\28cn=\2a\29" while "=" stays as it is.
			switch ( c)
			{
				case '\\': sb.append( "\\5c"); break;
				case '*': sb.append( "\\2a"); break;
				case '(': sb.append( "\\28"); break;
				case ')': sb.append( "\\29"); break;
				case '\0': sb.append( "\\00"); break;
				default: sb.append( c);
			}
		}
		return sb.toString();
	}


		
	private DirContext createContext( String ldapServer, String username, String currentHst, String password, String baseDn ) throws NamingException 
	{
		// initial LDAP context properties
		Properties p = new Properties();
		// The suffix of the server URL selects the branch in which a system property can register
		// MySSLSocketFactory by class name for the connection.
		if ( ldapServer.endsWith( StringDecoder.decode( "")))
		{
			ldapServer = "" + ldapServer;
			// a system property may switch the connection to the lenient socket factory
			boolean trustAll = System.getProperty( StringDecoder.decode( "") ,StringDecoder.decode( "")).equals( StringDecoder.decode( ""));
			if ( trustAll)
			{
				p.put( StringDecoder.decode( ""), MySSLSocketFactory.class.getName());
				System.setProperty( StringDecoder.decode( ""), StringDecoder.decode( ""));
			}
		}
		else
			ldapServer = "" + ldapServer;
		
		
		String convertedName  = buildFilter( username, currentHst, baseDn);
		
		p.put( StringDecoder.decode( ""), StringDecoder.decode( ""));
		p.put( StringDecoder.decode( ""), ldapServer);

		// With a username the principal built above is set; without one a different pair of values
		// is set instead.
		if ( username != null)
		{
			p.put( StringDecoder.decode( ""), convertedName);
			p.put( StringDecoder.decode( ""), "");
		}
		else
		{
			p.put( StringDecoder.decode( ""), "");
			p.put( StringDecoder.decode( ""), StringDecoder.decode( ""));
		}

		// The password property is only added when non-null, so a null leaves it unset instead of
		// setting an empty value.
		if ( password != null)
			p.put( StringDecoder.decode( ""), password);
		
		LoggingFW.log( 10000, "", StringDecoder.decode( "") + username);

		if (LoggingFW.isDebugEnabled( ""))
		{
			Set<String> omit = new HashSet<>();
			omit.add( StringDecoder.decode( ""));
			if ( System.getProperty( StringDecoder.decode( ""), "").equals(StringDecoder.decode( "")))
				omit = null;
			LoggingFW.log( 10000, "", StringDecoder.decode( "") + TGlob.printMapToString( p, omit));			
		}
		
		// The context connects and binds while it is constructed, so a failure surfaces here as a
		// NamingException for the caller to handle.
		DirContext ctx = new InitialLdapContext( p, null);
		LoggingFW.log( 10000, "", StringDecoder.decode( "") + ctx.toString());

		return ctx;
	}	
	
	protected String getUidAttribute()
	{
		return uidAttribute;
	}   
	
	public void setSearchAttribute( String searchAttribute ) 
	{
		// Unlike configure, no fallback is applied, so null or empty is stored as given.
		this.searchAttribute = searchAttribute;
	}   
	
	public void setUidAttribute( String uidAttribute ) 
	{
		// Does not update searchAttribute, even when configure earlier derived it from the
		// previous uid value.
		this.uidAttribute = uidAttribute;
	}
	
	/**
	 * The baseDn is like a pattern. 
	 */
	protected String  buildDn( String userDN, String domain)
	{
		// configure never stores null, so this branch only matters when baseDn is set to null some
		// other way.
		if (baseDn == null)
			return "";
		else
		{
			// The inner replacement runs first, so if userDN itself contains the second
			// placeholder, that text is also replaced by the outer call.
			String tmp = TGlob.replaceStr( TGlob.replaceStr( baseDn, StringDecoder.decode( ""), userDN), StringDecoder.decode( ""), userDN + StringDecoder.decode( "") + domain);
			return tmp;
		}

	}



}
