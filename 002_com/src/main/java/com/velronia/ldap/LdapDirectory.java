/*
 * Implements DirectoryService2 against an LDAP server through JNDI. findEntry, verifyUser and
 * listEntries each open a context with connect, run a subtree search, copy the mail, uid,
 * displayName and givenName attributes of each result into an LdapUser, and close the context.
 * findEntry and verifyUser stop at the first entry whose uid equals userName ignoring case, while
 * listEntries keeps every entry that has a mail attribute. listGroups and listUsers reuse
 * listEntries. Search failures are logged in findEntry and verifyUser, but listEntries rethrows
 * them as ErrorCodeException.
 */
package com.velronia.ldap;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import unnamed.StringDecoder;

public class LdapDirectory implements DirectoryService2
{

	@Override
	public List<String> listAttributes( String serverName, String userName, String password, String searchBase ) throws ErrorCodeException
	{
		// Always returns null, so callers must not iterate the result.
		return null;
	}

	/**
	 * Joins value and base with decoded text; connect stores the result in the environment it uses
	 * to bind.
	 */
	private String buildSearchBase(String value, String base)
	{
		return StringDecoder.decode("")+value+StringDecoder.decode("")+base;
	}

	@Override
	public LdapUser findEntry(String userName, String password, String searchBase, String serverName, String port)
	{
		// The caller's searchBase is replaced by one built from userName and port, so the argument
		// passed in has no effect on the search.
		searchBase = StringDecoder.decode("")+userName+StringDecoder.decode("")+port;

		NamingEnumeration<?> results;

		try
		{
			// port is passed in connect's searchBase position, so the bind value connect builds
			// comes from userName and port.
			DirContext context = connect( serverName, userName, password, port );

			// Search for objects that have those matching attributes
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String filter = StringDecoder.decode("");
			results = context.search(searchBase, filter, controls);

			while (results.hasMoreElements())
			{
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();

				LdapUser ldapUser = new LdapUser();
				
				// An entry whose attributes are null produces no user and the loop moves to the
				// next result.
				if (attrs != null)
				{
					boolean foundUser = false;
					
					for (NamingEnumeration<?> l = attrs.getAll(); l.hasMoreElements();)
					{
						Attribute oneAttribute = (Attribute) l.next();
						String id = oneAttribute.getID();

						// Only the first value is checked; an attribute whose first value is null
						// is skipped entirely.
						String value = (String)oneAttribute.get(0);
						if( value == null )
							continue;

						if (id.equalsIgnoreCase("mail"))
						{
							for(NamingEnumeration<?> namingEnumeration = oneAttribute.getAll(); namingEnumeration.hasMoreElements();)
							{
								String mail = namingEnumeration.nextElement().toString(); 
								// The first mail value becomes primaryMail and later ones go into
								// the mail set, where duplicates collapse; for values a, b, b the
								// result is primary a with set {b}.
								if( ldapUser.primaryMail == null )
									ldapUser.primaryMail =  mail;
								else
									ldapUser.addMail( mail );
							}
						}
						else if (id.equalsIgnoreCase("uid"))
						{
							ldapUser.setUid( value.toString() );
							// The match ignores case, so uid "JDoe" matches userName "jdoe";
							// foundUser is reset for every search result.
							if( ldapUser.getUid().equalsIgnoreCase( userName ))
								foundUser = true;
						}

						else if (id.equalsIgnoreCase("displayName"))
							ldapUser.setDisplayName( value.toString() );

						else if (id.equalsIgnoreCase("givenName"))
							ldapUser.setDistinguishedName( value.toString() );
					}

					// Return the entry only if its uid matches the requested user name
					
					if( foundUser )
					{
						// The context is closed before returning so the match does not leave the
						// connection open.
						context.close();
						return ldapUser;
					}
				}
			}

			context.close();
		}
		catch (NamingException ex)
		{
			// The error is logged twice under different codes, and the method then falls through
			// to return null.
			LoggingFW.log(10000,"LdapCommunication" , StringDecoder.decode("")+ex.getMessage());
			LoggingFW.log(40000,this, StringDecoder.decode("")+ex.getMessage());
		}

		// null means either that no entry matched userName or that the connection or search
		// failed.
		return null;
	}

	@Override
	public boolean verifyUser(String ldapDomain, String objectName, String userName, String password, String serverName, String port) throws ErrorCodeException
	{
		// objectName is replaced by decoded text followed by port, and this value is used as the
		// search base.
		objectName = StringDecoder.decode("")+port;
		try
		{
			DirContext context = connect( serverName, userName, password, port );

			// Search for objects that have those matching attributes
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The domain is lowercased and escaped before being wrapped into the filter; for
			// example "A*B" becomes "a\2ab" inside the decoded text.
			ldapDomain = StringDecoder.decode("")+escapeFilterValue(ldapDomain.toLowerCase())+StringDecoder.decode("");
			NamingEnumeration<?> results = context.search(objectName, ldapDomain, controls);

			while (results.hasMoreElements())
			{
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();

				LdapUser ldapUser = new LdapUser();
				
				if (attrs != null)
				{
					boolean foundUser = false;
					
					for (NamingEnumeration<?> l = attrs.getAll(); l.hasMoreElements();)
					{
						Attribute oneAttribute = (Attribute) l.next();
						String id = oneAttribute.getID();

						String value = (String)oneAttribute.get(0);
						if( value == null )
							continue;
						
						// Unlike findEntry, every mail value goes into the mail set and
						// primaryMail stays null, because only the uid match affects the result.
						if (id.equalsIgnoreCase("mail"))
							for(NamingEnumeration<?> namingEnumeration=oneAttribute.getAll();namingEnumeration.hasMoreElements();)
								ldapUser.addMail( namingEnumeration.nextElement().toString());

						else if (id.equalsIgnoreCase("uid"))
						{
							ldapUser.setUid( value.toString() );
							if( ldapUser.getUid().equalsIgnoreCase( userName ))
								foundUser = true;
						}
						else if (id.equalsIgnoreCase("displayName"))
							ldapUser.setDisplayName( value.toString() );

						else if (id.equalsIgnoreCase("givenName"))
							ldapUser.setDistinguishedName( value.toString() );
					}

					if( foundUser )
					{
						context.close();
						// Returns true at the first entry whose uid matches userName ignoring
						// case.
						return true;
					}
				}
			}

			context.close();
		}
		catch (NamingException ex)
		{
			LoggingFW.log(10000,"LdapCommunication" , StringDecoder.decode("")+ex.getMessage());
			LoggingFW.log(40000,this, StringDecoder.decode("")+ex.getMessage());

		}

		// false covers both no matching entry and a NamingException from the bind or search.
		return false;
	}

	// Escapes the characters that have a special meaning inside an LDAP search filter
	private static String escapeFilterValue( String value )
	{
		// Each of the five filter metacharacters becomes a backslash and its two-digit hex code,
		// and other characters pass unchanged; "a(b)" becomes "a\28b\29".
		StringBuilder sb = new StringBuilder();
		for( char ch : value.toCharArray() )
		{
			switch( ch )
			{
				case '\\': sb.append( "\\5c" ); break;
				case '*': sb.append( "\\2a" ); break;
				case '(': sb.append( "\\28" ); break;
				case ')': sb.append( "\\29" ); break;
				case '\0': sb.append( "\\00" ); break;
				default: sb.append( ch );
			}
		}
		return sb.toString();
	}

	@Override
	public List<Record2> resolveEntries( String serverName, String userName, String password, String searchBase, List<LdapUser> users ) throws ErrorCodeException
	{
		// Always returns null; users and the connection arguments are ignored.
		return null;
	}

	@Override
	public List<String> listNames( String type ) throws ErrorCodeException
	{
		// Always returns a new empty list whatever type is.
		List<String> names = new ArrayList<String>();
		return names;
	}

	/**
	 * Lists the users from a given LDAP server.
	 */

	@Override
	public List<LdapUser> listEntries(String serverName, String userName, String password, String searchBase) throws ErrorCodeException 
	{
		List<LdapUser> users = new ArrayList<LdapUser>();
		// The search base is decoded text followed by searchBase, while connect gets the plain
		// searchBase.
		String searchDn = StringDecoder.decode("")+searchBase;

		try
		{
			NamingEnumeration<?> results;
			DirContext context = connect( serverName, userName, password, searchBase );
			// Search for objects that have those matching attributes
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String filter = StringDecoder.decode("");
			results = context.search(searchDn, filter, controls);

			while (results.hasMoreElements())
			{
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();

				LdapUser ldapUser = new LdapUser();
				if( attrs != null ) 
				{
					boolean validUser = false;
					for (NamingEnumeration<?> l = attrs.getAll(); l.hasMoreElements();)
					{
						Attribute oneAttribute = (Attribute) l.next();
						String id = oneAttribute.getID();

						String value = (String)oneAttribute.get(0);
						if( value == null )
							continue;
						
						if (id.equalsIgnoreCase("mail"))
						{
							// There are several mail ids. The first one treated as a primary mail and 
							// the rest as alias
							
							for(NamingEnumeration<?> namingEnumeration=oneAttribute.getAll();namingEnumeration.hasMoreElements();)
							{
								String mail = namingEnumeration.nextElement().toString(); 
								if( ldapUser.primaryMail == null )
									ldapUser.primaryMail =  mail;
								else
									ldapUser.addMail( mail );
							}
							// An entry counts as a user only if a mail attribute with a non-null
							// first value was seen.
							validUser = true;
						}
						
						else if (id.equalsIgnoreCase("uid"))
							ldapUser.setUid( value.toString() );
						
						else if (id.equalsIgnoreCase("displayName"))
							ldapUser.setDisplayName( value.toString() );
						
						else if (id.equalsIgnoreCase("givenName"))
							ldapUser.setDistinguishedName( value.toString() );
					}
					
					// Only entries that have a mail attribute are listed
					if( validUser )
						users.add( ldapUser );
	
				}
			}
			context.close();
			
		}
		catch (NamingException ex)
		{
			// Unlike findEntry and verifyUser, a failure here reaches the caller as an
			// ErrorCodeException.
			throw new ErrorCodeException( ex.getMessage(), ex );
		}

		return users;
	}

	@Override
	public List<String> listGroups( String serverName, String userName, String password, String searchBase ) throws ErrorCodeException
	{
		List<String> groups = new ArrayList<>();
		// Opens its own connection through listEntries, and the result keeps that method's order
		// of entries.
		List<LdapUser> users = listEntries( serverName, userName, password, searchBase );
		for( int i=0; i<users.size(); i++ )
		{
			LdapUser user = users.get( i );
			if( users.get( i ).getPrimaryMail() != null )
				groups.add( user.getPrimaryMail());
		}
		
		return groups;
	}
	
	@Override
	public List<String[]> listPairs( String serverName, String userName, String password, String searchBase ) throws ErrorCodeException
	{
		List<String[]> pairs = new ArrayList<String[]>();
		// Builds a single pair from decoded text and searchBase without contacting the server; the
		// other arguments are unused.
		String[] elements = new String[2];
		elements[0] = StringDecoder.decode("");
		elements[1] = StringDecoder.decode("")+searchBase;
		
		pairs.add( elements );
		return pairs;  
	}

	
	@Override
	public List<String> listUsers( String serverName, String userName, String password, String searchBase, boolean withoutExtrenalUsers ) throws ErrorCodeException
	{
		List<String> names = new ArrayList<String>();
		List<LdapUser> ldapUsers = listEntries( serverName, userName, password, searchBase );

		for( int i=0; i<ldapUsers.size(); i++ )
		{
			LdapUser ldapUser = ldapUsers.get( i );
			
			// When withoutExtrenalUsers is set, users without a primary mail are logged by uid and
			// left out.
			if( withoutExtrenalUsers && ldapUser.primaryMail == null )
			{
				LoggingFW.log( 20000,this, StringDecoder.decode("")+ldapUser.uid+StringDecoder.decode(""));
				continue;
			}
			
			// uid is null for an entry that had no uid attribute, and that null is added as is.
			names.add( ldapUser.uid );
		}
		
		return names;
	}

	private DirContext connect( String hostName, String userName, String password, String searchBase ) throws NamingException
	{
		hostName = "ldap://" + hostName;

		searchBase = buildSearchBase( userName, searchBase );

		Properties env = new Properties();
		env.put(StringDecoder.decode(""), StringDecoder.decode(""));

		env.put(StringDecoder.decode(""), hostName);
		// "simple" requests simple authentication, which sends the bind value and password as
		// given.
		env.put(StringDecoder.decode(""), "simple");
		env.put(StringDecoder.decode(""), searchBase);
		env.put(StringDecoder.decode(""), password);

		// The context binds when it is created, so bad credentials or an unreachable host surface
		// here as a NamingException; no request controls are passed.
		DirContext context = new InitialLdapContext( env, null );

		return context;
	}

}
