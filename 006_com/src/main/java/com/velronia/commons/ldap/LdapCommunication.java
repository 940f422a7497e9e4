/*
 * Looks up entries in an LDAP directory through JNDI and turns each search hit into an LdapRecord,
 * reading only the mail, uid, displayName and givenName attributes. Each lookup opens its own
 * DirContext through createContext, which binds with simple authentication as the name that
 * buildDn makes from dn and searchBase. It then runs a subtree search and closes the context once
 * the results have been read. searchEntries is the shared scan that listMembers and listContainers
 * filter, while findUser and verifyMembership run their own searches and stop at the first entry
 * whose uid matches.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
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
import javax.naming.ldap.Rdn;

import unnamed.StringDecoder;

public class LdapCommunication implements LdapDirectory {

	@Override
	public List<String> listMembers(final String serverName, final String dn, 
			final String password, final String searchBase, final boolean requireUidMatch) 
	throws VelroniaException {
		List<String> list = new ArrayList<String>();
		// Records come from searchEntries, so only entries that carried a mail attribute reach
		// this loop, and any VelroniaException from that search passes straight to the caller.
		List<LdapRecord> ldapEntries = searchEntries(serverName, dn, password, searchBase);
		for (int i = 0; i < ldapEntries.size(); i++) {
			LdapRecord ldapEntry  = ldapEntries.get(i);
			// When requireUidMatch is set, a record with no value (first mail address) is logged
			// and skipped; otherwise its name is added even if it is null.
			if (requireUidMatch && ldapEntry.value == null) {
				LoggingFW.log(20000, (Object) this, 
						StringDecoder.decode("")+ldapEntry.name+
						StringDecoder.decode(""));
			} else {
				list.add(ldapEntry.name);
			}
		}
		return list;
	}

	@Override
	public LdapRecord findUser(final String value, final String serverName, 
			final String dn, final String password, final String searchBase) {
		// Rdn.escapeValue escapes DN-special characters in the looked-up value, so a value such as
		// "a,b" becomes "a\,b" and cannot split the search name.
		String searchTerm = StringDecoder.decode("")+ Rdn.escapeValue(value)+
		StringDecoder.decode("")+searchBase;

		try {
			DirContext dirContext = createContext(password, value, serverName, searchBase);
			SearchControls cons = new SearchControls();

			cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration answer = dirContext.search( searchTerm, StringDecoder.decode(""), cons );

			while( answer.hasMoreElements() ) {
				SearchResult sr = (SearchResult)answer.next();
				Attributes attrs = sr.getAttributes();
				LdapRecord rec = new LdapRecord();
				if( attrs != null ) {
					NamingEnumeration ne = attrs.getAll();
					// Reset for every search result, so the match decision is made per entry.
					boolean uidMatched = false;
					while( ne.hasMoreElements() ) {
						Attribute attrib = (Attribute)ne.next();
						String attribName = ((String)attrib.getID());
						// Only the first value is read here; mail is the one attribute whose
						// values are all walked below.
						String attribVal = (String)attrib.get( 0 );

						if( attribVal == null ) continue;

						if( attribName.equalsIgnoreCase( "mail")) { 
							NamingEnumeration ne1 = attrib.getAll();
							while( ne1.hasMoreElements() ) {
								String email = ne1.nextElement().toString();
								// The first mail address becomes value and later ones go through
								// addName; for mail values a@x and b@x, value is a@x and b@x is
								// added as a name.
								if( rec.value == null ) rec.value = email;
								else rec.addName( email );
							}

						} else if( attribName.equalsIgnoreCase( "uid")) {
							rec.setName( attribVal.toString() );
							// The uid is compared to the looked-up value ignoring case, so "JDoe"
							// matches "jdoe".
							if (rec.getName().equalsIgnoreCase(value)) {
								uidMatched = true;
							}

						} else if( attribName.equalsIgnoreCase( "displayName")) {
							rec.setLabel( attribVal.toString() );

						} else if( attribName.equalsIgnoreCase( "givenName")) {
							rec.setDn( attribVal.toString() );

						}
					}
					// The first entry whose uid matched is returned and the context is closed
					// first; entries with a different uid are dropped.
					if (uidMatched) {
						dirContext.close();
						return rec;
					}
				}
			}
			dirContext.close();
		} catch( NamingException ne ) {
			// A naming failure is logged at two levels and the method falls through to null, the
			// same result as finding no matching user.
			LoggingFW.log( 10000, "LdapCommunication", (StringDecoder.decode("")+ne.getMessage() ));
			LoggingFW.log(40000, (Object) this, 
					(StringDecoder.decode("")+ne.getMessage()));
		}
		return null;
	}

	@Override
	public List<LdapUserEntry> matchUsers(String serverName, String dn, 
			String password, String searchBase, List<LdapRecord> mailboxes) throws VelroniaException {
		return null;
	}

	@Override
	public List<String[]> searchAttributes(String serverName, String dn, String password, String searchBase) throws VelroniaException {
		// No server contact happens here; the result is always a list of one two-element pair
		// whose second element ends with searchBase.
		List<String[]> attribs = new ArrayList<String[]>();
		String pair[] = new String[2];
		pair[0] = StringDecoder.decode("");
		pair[1] = StringDecoder.decode("")+ searchBase;
		attribs.add( pair );
		return attribs;
	}

	private DirContext createContext( String serverName, String dn, String password, String searchBase ) throws NamingException {
		// The scheme is prepended here, so callers pass a bare host or host:port.
		serverName = "ldap://"+serverName;
		String adUserName = buildDn( dn, searchBase );
		Properties env = new Properties();
		env.put(StringDecoder.decode(""), 
				StringDecoder.decode(""));
		env.put(StringDecoder.decode(""), serverName);
		env.put(StringDecoder.decode(""), 
				"simple");
		env.put(StringDecoder.decode(""), adUserName);
		env.put(StringDecoder.decode(""), password);

		// The simple bind happens when the context is built, so bad credentials or an unreachable
		// host raise NamingException at this point.
		DirContext dirContext = new InitialLdapContext( env, null);
		return( dirContext );
	}


	@Override
	public List<String> listUsers(String domain) throws VelroniaException {
		return new ArrayList<String>();
	}

	@Override
	public List<String> listContainers(String serverName, String dn, 
			String password, String searchBase) throws VelroniaException {
		// Collects each record's value, which is its first mail address, and skips records without
		// one.
		List<String> list = new ArrayList<String>();

		List<LdapRecord> ldapEntries = searchEntries(serverName, dn, password, searchBase);
		for (int i = 0; i < ldapEntries.size(); i++) {
			LdapRecord ldapEntry  = ldapEntries.get(i);
			if ( ldapEntries.get(i).getValue() != null) {
				list.add(ldapEntry.getValue());
			}
		}
		return list;
	}

	@Override
	public List<LdapRecord> searchEntries(String serverName, String dn, 
			String password, String searchBase) throws VelroniaException {

		// Unlike findUser and verifyMembership, this scan keeps every entry that has a mail
		// attribute, whatever its uid.
		List<LdapRecord> records = new ArrayList<LdapRecord>();
		String searchTerm = StringDecoder.decode("")+searchBase;
		try {
			DirContext dirContext = createContext( serverName, dn, password, searchBase );
			SearchControls cons = new SearchControls();

			cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration answer = dirContext.search(searchTerm, 
					StringDecoder.decode(""), cons );

			while( answer.hasMoreElements() ) {
				SearchResult sr = (SearchResult)answer.next();
				Attributes attrs = sr.getAttributes();
				LdapRecord record = new LdapRecord();
				if( attrs != null ) {
					NamingEnumeration ne = attrs.getAll();
					boolean uidMatched = false;
					while( ne.hasMoreElements() ) {
						Attribute attrib = (Attribute)ne.next();
						String attribName = ((String)attrib.getID());
						String attribVal = (String)attrib.get( 0 );

						if( attribVal == null ) continue;

						if( attribName.equalsIgnoreCase("mail")) { 
							NamingEnumeration ne1 = attrib.getAll();
							while( ne1.hasMoreElements() ) {
								String email = ne1.nextElement().toString();
								if( record.value == null ) record.value = email;
								else record.addName( email );
							}
							// Here the flag only means the entry had a non-null mail attribute;
							// the uid is never compared.
							uidMatched = true;

						} else if( attribName.equalsIgnoreCase( "uid")) {
							record.setName( attribVal.toString() );

						} else if( attribName.equalsIgnoreCase("displayName")) {
							record.setLabel( attribVal.toString() );

						} else if( attribName.equalsIgnoreCase( "givenName")) {
							record.setDn( attribVal.toString() );

						}
					}
					// Entries without mail are left out, so a directory whose entries lack mail
					// yields an empty list.
					if (uidMatched) {
						records.add(record);
					}
				}
			}
			dirContext.close();

		} catch( NamingException ne ) {
			// Failures are wrapped rather than logged, so listMembers and listContainers see them
			// as exceptions.
			throw new VelroniaException( ne.getMessage(), ne);
		}
		return records;
	}

	@Override
	public List<String> listGroupNames(String serverName, String dn, 
			String password, String searchBase) throws VelroniaException {
		return null;
	}

	@Override
	public boolean verifyMembership( String groupName, String groupSearchBase, 
			String dn, String password, String serverName, String searchBase ) 
	throws VelroniaException {
		String searchTerm = StringDecoder.decode("")+searchBase;

		try {
			DirContext dirContext = createContext(serverName, dn, password, searchBase);
			SearchControls cons = new SearchControls();

			cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The {0} placeholder is filled by JNDI from the argument array, which escapes
			// filter-special characters in the lower-cased group name, e.g. "(" becomes "\28".
			NamingEnumeration answer = dirContext.search( 
					searchTerm, 
					StringDecoder.decode("")+"{0}"+StringDecoder.decode("")
					, new Object[] { groupName.toLowerCase() }, cons );

			while( answer.hasMoreElements() ) {
				SearchResult sr = (SearchResult)answer.next();
				Attributes attrs = sr.getAttributes();
				LdapRecord record = new LdapRecord();
				if( attrs != null ) {
					NamingEnumeration ne = attrs.getAll();
					boolean uidMatched = false;
					while( ne.hasMoreElements() ) {
						Attribute attrib = (Attribute)ne.next();
						String attribName = ((String)attrib.getID());
						String attribVal = (String)attrib.get( 0 );

						if( attribVal == null ) continue;

						if( attribName.equalsIgnoreCase( "mail")) { 
							NamingEnumeration ne1 = attrib.getAll();
							while( ne1.hasMoreElements() ) {
								String email = ne1.nextElement().toString();
								// Every mail value goes through addName here, so the record's
								// value stays unset.
								record.addName( email );
							}

						} else if( attribName.equalsIgnoreCase( "uid")) {
							record.setName( attribVal.toString() );
							// The same dn that is used as the bind name is compared, ignoring
							// case, against each entry's uid to decide membership.
							if (record.getName().equalsIgnoreCase(dn)) {
								uidMatched = true;
							}

						} else if( attribName.equalsIgnoreCase("displayName")) {
							record.setLabel( attribVal.toString() );

						} else if( attribName.equalsIgnoreCase( "givenName")) {
							record.setDn( attribVal.toString() );

						}
					}
					if (uidMatched) {
						dirContext.close();
						return true;
					}
				}
			}
			dirContext.close();
		} catch( NamingException ne ) {
			LoggingFW.log( 10000, "LdapCommunication", 
					(StringDecoder.decode("")+ne.getMessage() ));
			LoggingFW.log(40000, (Object) this, 
					(StringDecoder.decode("")+ne.getMessage()));
		}
		// Both a search error and the absence of a matching uid end here, so false does not tell
		// the caller which one happened.
		return false;
	}

	private String buildDn( String dn, String searchBase ) {
		// The dn is escaped as a single RDN value before searchBase is appended, so commas or plus
		// signs in it stay part of one name component.
		return ( StringDecoder.decode("")+(Rdn.escapeValue(dn)+StringDecoder.decode("")+searchBase));
	}

}
