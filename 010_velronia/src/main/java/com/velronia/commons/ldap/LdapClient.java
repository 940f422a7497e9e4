/*
 * Runs directory searches through JNDI and maps each result entry onto LdapGroup, LdapAccount,
 * LdapUser or LdapIdentifier objects. The constructor seeds the environment table and search
 * controls. setServerUrl, setCredentials and setProviderUrl add more entries, and connect builds
 * an InitialDirContext from that table, so those setters belong before connect. Each search method
 * first overwrites the returning attributes of the shared searchControls, then hands them with
 * filter and baseDn to LdapSearch, so one client should run one search at a time. A
 * NamingException while reading results ends the loop quietly and returns the objects collected so
 * far.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import unnamed.StringDecoder;

public class LdapClient {
	private Hashtable<String, String> 	environment;
	/**
	 * filter starts empty and baseDn starts null; every search call reads both, so set them before
	 * searching.
	 */
	private String 						baseDn, filter = "", bindDn;
    private SearchControls  			searchControls = new SearchControls();
    private DirContext 					context;
	private String 						errorMessage;
	

	public String getBaseDn() {
		return baseDn;
	}

	public Hashtable<String, String> getEnvironment() {
		return environment;
	}
	
	/**
	 * Sample run: connects, lists the users found under one base, then changes the filter and
	 * prints the enabled flag and domain of each account found.
	 */
	public static void main(String[] argv) {
		LdapClient client = new LdapClient();
		
		client.setServerUrl ( StringDecoder.decode( ""));
		client.setCredentials( StringDecoder.decode( ""), "");
		client.setProviderUrl( "");
		
		try {
			client.connect();
			client.setBaseDn( StringDecoder.decode( ""));
			client.setFilter( "");
			Vector l = client.searchUsers();
			System.out.println ( StringDecoder.decode( "") + l.size());
			for ( int i = 0; i < l.size(); i++) {
				System.out.println ( StringDecoder.decode( "") + l.get( i));
			}
			client.setFilter( StringDecoder.decode( ""));
			List m = client.searchAccounts();
			for ( int i = 0; i < l.size(); i++) {
				System.out.println ( StringDecoder.decode( "") + l.get( i));
				System.out.println ( StringDecoder.decode( "")+ ((LdapAccount) m.get( i)).isEnabled ());
				System.out.println ( StringDecoder.decode( "")+ ((LdapAccount) m.get( i)).getDomain ());
			}
		} catch (LDAPException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a lower-cased, checked address, or null when the input is null, blank or fails the
	 * checks below.
	 */
	private String normalizeAddress (String address) {
		if ( address == null || address.trim().length() == 0) {
			return null;
		}
		address = address.toLowerCase();
		// When the text starts with the decoded prefix, everything up to and including the first
		// decoded marker is dropped before checking.
		if ( address.startsWith( StringDecoder.decode( ""))) {
			address = address.substring( address.indexOf( StringDecoder.decode( "")) + 1);
		}
		try {
			// Strict parsing throws AddressException on bad syntax, and the token check below
			// throws the same exception, so both failures reach the single catch that returns
			// null.
			InternetAddress.parse( address, true);
			StringTokenizer st = new StringTokenizer( address, StringDecoder.decode( ""));
			// Fewer than two parts around the decoded delimiters counts as invalid, even when the
			// parser accepted the text.
			if ( st.countTokens () < 2) {
				throw new AddressException ();
			}
			
		} catch (AddressException e) {
			return null;
		}
		return address;
	}
	
	/**
	 * context is set only by connect, so calling close first fails with a NullPointerException;
	 * naming errors are rethrown as LDAPException with the same message.
	 */
	public void close () throws LDAPException {
		try {
			context.close ();
		} catch (NamingException e) {
			throw new LDAPException ( e.getMessage());
		}
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Each entry's attributes fill one LdapGroup. For a multi-valued attribute the single fields
	 * keep the last value, while the attribute list gets every value.
	 */
	public Vector<LdapGroup> searchUsers () throws LDAPException {
		// The last requested name is the empty string, which is also the name compared for
		// commonName below.
		searchControls.setReturningAttributes( new String [] { 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""), 
				""});
		LdapGroup 		group;
		Vector<LdapGroup> l = new Vector ();
		NamingEnumeration results = null;
		LdapSearch search;
		try {
			// The search is set up once in the loop initializer, and the loop runs while the
			// enumeration is non-null and has more entries.
			for ( results = (search = new LdapSearch ( this, searchControls)).search( filter, baseDn); ((results != null) && (results.hasMore ()));) {
				SearchResult sr = (SearchResult) results.next ();
				Attributes attrs = sr.getAttributes ();
				group = new LdapGroup ();
				if ( attrs != null) {
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						String name = attr.getID ();
						for (Enumeration vals = attr.getAll (); vals.hasMoreElements();) {
							String attrValue = ( String) vals.nextElement ();
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { group.email = attrValue;}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { group.distinguishedName = attrValue;}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { group.displayName = attrValue;}
							if ( name.equalsIgnoreCase( "")) { group.commonName = attrValue;}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { group.attributes.add( attrValue);}
						}
					}
					// Entries without a non-empty common name, or with no attributes at all, are
					// dropped.
					if ( group.commonName != null && group.commonName.length() > 0) {
						l.add( group);
					}
				}
			}
		} catch (NamingException e) {
		} catch (LDAPException e) { throw new LDAPException ( e.getMessage()); }
		// This return is also reached after a swallowed NamingException, so a failed read yields a
		// partial or empty list instead of an error.
		return l;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Seeds three environment entries, searches the whole subtree below baseDn and limits each
	 * search to 100 milliseconds.
	 */
	public LdapClient () {
		environment = new Hashtable();
		environment.put(
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""));
		environment.put( 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""));
		 environment.put( 
		StringDecoder.decode( ""), "");
		searchControls.setSearchScope( javax.naming.directory.SearchControls.SUBTREE_SCOPE);
		searchControls.setTimeLimit(100);
	}
	
	/**
	 * Puts the user name into the environment under a decoded key; connect reads it when building
	 * the context.
	 */
	public void setCredentials (String username, String password) {
		environment.put( StringDecoder.decode( ""), username);
	}
	
	
	// Returns the accounts found under baseDn with the current filter
	public List<LdapAccount> searchAccounts () throws LDAPException {
		// Seven attribute names are requested, three of them the empty string, which is also the
		// name compared for display name and description below.
		searchControls.setReturningAttributes( new String [] { 
				StringDecoder.decode( ""), 
				"", 
				"", 
				"", 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""), 
				StringDecoder.decode( "")});
		NamingEnumeration results = null;
		LdapSearch search;
		List<LdapAccount> l = new ArrayList<LdapAccount> ();
		LdapAccount ldapAccount = null;
		try {
			for ( results = (search = new LdapSearch ( this, searchControls)).search(filter, baseDn); ((results != null) && (results.hasMore ()));) {
				SearchResult sr = (SearchResult) results.next ();
				Attributes attrs = sr.getAttributes ();
				// A fresh account for each entry. A multi-valued attribute calls the setters once
				// per value, so single fields end up with the last value.
				ldapAccount = new LdapAccount ();
				if ( attrs != null) {
					
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						String name = attr.getID ();
						String attrValue;
						for (Enumeration vals = attr.getAll (); vals.hasMoreElements();) {
							attrValue = (String) vals.nextElement ();
							if ( name.equalsIgnoreCase( "")) { ldapAccount.setDisplayName( (String) attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapAccount.setFullName( (String) attrValue);}
							if ( name.equalsIgnoreCase( "")) { ldapAccount.setDescription( (String) attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { 
								if ( attrValue != null && !attrValue.toString().isEmpty()) {
									// Splits the value and keeps the parts with a matching prefix as addresses
									try {
										// Each part that starts with the decoded prefix, compared
										// in lower case, loses its first three characters and is
										// trimmed before being stored as an address.
										for (String str: attrValue.toString().split( StringDecoder.decode( ""))) {
											if ( str.toLowerCase().startsWith( StringDecoder.decode( ""))) {
												ldapAccount.addAddress( str.substring(3).trim());;
											}
										}
									} catch (Throwable e) {
										// Any failure during the split is logged at level 40000,
										// and the entry is still processed with whatever addresses
										// were already added.
										LoggingFW.log( 40000, this, StringDecoder.decode( "") + e.getMessage());
									}
								}
							}
							// Goes through addMembership, which may also mark the account enabled.
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapAccount.addMembership( (String) attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapAccount.setDn( (String) attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { 
								// Alias values that fail normalizeAddress are skipped, not stored
								// as null.
								String s = normalizeAddress (attrValue.toString ());
								if ( s != null) {
									ldapAccount.addAlias( s);
								}
							}
						}
					}
					// An entry is kept only when at least one of display name, description or full
					// name was set.
					if ( ldapAccount.displayName != null || ldapAccount.description != null || ldapAccount.fullName != null) {
						l.add( ldapAccount);
					}
				}
			}
		} catch (NamingException e) { 
		} catch (LDAPException e) { throw new LDAPException ( e.getMessage()); }
		return l;
	}
	
	public void setBindDn (String value) { bindDn = value; }

	/**
	 * Builds a new context from the current environment on each call; a naming failure becomes an
	 * LDAPException carrying the exception's text.
	 */
	public void connect () throws LDAPException {
		try {
			context = new InitialDirContext( environment);
		} catch (NamingException e) {
			throw new LDAPException ( e.toString());
		}
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String describeEnvironment () {
		return FileUtil.describe( environment, null);
	}

	public void setFilter (String value) {
		filter = value;
	}

	/**
	 * Maps every entry that has attributes to an LdapUser with no further filtering. Several
	 * values, not only addresses, pass through normalizeAddress and are dropped when it returns
	 * null.
	 */
	public Vector<LdapUser> searchEntries () throws LDAPException {
		searchControls.setReturningAttributes( new String [] { 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""), 
				"", 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""), 
				StringDecoder.decode( ""),
				StringDecoder.decode( ""),
				StringDecoder.decode( ""),
				StringDecoder.decode( ""),
				StringDecoder.decode( ""),
				StringDecoder.decode( "")
		});
		LdapUser 		ldapUser;
		Vector<LdapUser> 		v = new Vector();
		NamingEnumeration results = null;
		LdapSearch search;
		try {
			for ( results = (search = new LdapSearch ( this, searchControls)).search(filter, baseDn); ((results != null) && (results.hasMore ()));) {
				SearchResult sr = (SearchResult) results.next ();
				Attributes attrs = sr.getAttributes ();
				ldapUser = new LdapUser ();
				String name, attrValue, s;
				if ( attrs != null) {
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						name = attr.getID ();
						for (Enumeration vals = attr.getAll (); vals.hasMoreElements();) {
							attrValue = ( String) vals.nextElement ();
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapUser.setDn( attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { 
								s = normalizeAddress (attrValue);
								if ( s != null) {
									ldapUser.addGroup( s);
								}
							}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapUser.setName( attrValue);}

							if ( name.equalsIgnoreCase( "")) { ldapUser.setManager( attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { 
								s = normalizeAddress (attrValue);
								if ( s != null) {
									ldapUser.setCompany( s);
								}
							}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { 
								s = normalizeAddress (attrValue);
								if ( s != null) {
									ldapUser.setDisplayName( s);
								}
							}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { 
								s = normalizeAddress (attrValue);
								if ( s != null) {
									ldapUser.setDepartment( s);
								}
							}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { 
								s = normalizeAddress (attrValue);
								if ( s != null) {
									ldapUser.setTitle( s);
								}
							}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapUser.setMail( attrValue);}
							// Each value of this attribute is appended, so memberOf collects all
							// of them in result order.
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapUser.addMemberOf( attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapUser.setPhone( attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapUser.setFullName( attrValue);}
						}
					}
					v.add( ldapUser);
				}
			}
		} catch (NamingException e) {
		} catch (LDAPException e) { throw new LDAPException ( e.getMessage()); }
		return v;
	}


	/**
	 * Requests two attributes, the first being the empty name that fills the id, and adds one
	 * LdapIdentifier for each entry with attributes.
	 */
	public Vector<LdapIdentifier> searchContacts () throws LDAPException {
		searchControls.setReturningAttributes( new String [] {
			"",
			StringDecoder.decode( ""),
		});
		LdapIdentifier 	ldapContact;
		Vector<LdapIdentifier> 		v = new Vector();
		NamingEnumeration results = null;
		LdapSearch search;
		try {
			for ( results = (search = new LdapSearch ( this, searchControls)).search( this.filter, baseDn); ((results != null) && (results.hasMore ()));) {
				SearchResult sr = (SearchResult) results.next ();
				Attributes attrs = sr.getAttributes ();
				ldapContact = new LdapIdentifier ();
				String name, attrValue, s;
				if ( attrs != null) {
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						name = attr.getID ();
						for (Enumeration vals = attr.getAll (); vals.hasMoreElements();) {
							attrValue = ( String) vals.nextElement ();
							if ( name.equalsIgnoreCase( "")) { ldapContact.setId( attrValue);}
							if ( name.equalsIgnoreCase( StringDecoder.decode( ""))) { ldapContact.setLabel( attrValue);}
						}
					}
					v.add( ldapContact);
				}
			}
		} catch (NamingException e) {
		} catch (LDAPException e) { throw new LDAPException ( e.getMessage()); }
		return v;
	}

	public String getBindDn() {
		return bindDn;
	}

	/**
	 * Stored under a decoded key; like the other environment setters it takes effect only if
	 * called before connect.
	 */
	public void setProviderUrl(String value) {
		environment.put( StringDecoder.decode( ""), value);
	}

	public void setBaseDn (String value) {
		baseDn = value;
	}
	
	/**
	 * Stores the server url in the environment. For urls with a matching ending, a custom
	 * socket factory is installed when the checked system property has the expected value.
	 * @param serverUrl
	 */
	public void setServerUrl (String serverUrl) {
		// A null url is ignored, leaving any url already in the environment in place.
		if ( serverUrl == null) {
			return;
		}else if ( serverUrl.endsWith( StringDecoder.decode( ""))) {
			environment.put( StringDecoder.decode( ""), "" + serverUrl);
			// The property is read with a default, so an unset property is compared as that
			// default value.
			if ( System.getProperty( StringDecoder.decode( ""), StringDecoder.decode( "")).equals( StringDecoder.decode( ""))) {
				environment.put( StringDecoder.decode( ""), TrustAllSocketFactory.class.getName());
				// Sets a JVM-wide system property, which reaches every other reader of that
				// property in the process, not just this client.
				System.setProperty( StringDecoder.decode( ""), StringDecoder.decode ( ""));
			}
		}else {
			environment.put( StringDecoder.decode( ""), "" + serverUrl);
		}
	}
}
