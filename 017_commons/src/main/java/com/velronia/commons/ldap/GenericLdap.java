/*
 * Provides user lookups and credential checks against an LDAP server through JNDI. Each public
 * operation opens its own context through getInitialContext, then either runs a subtree search or
 * reads the root entry, and turns the entries it finds into LdapUser objects or strings. Every
 * user search reads the protected attribute-name fields and the user object filter. The setters
 * change these fields, so they must be called before the searches that depend on them.
 * getValidEmailAddresses and getValidUsersFromLdap reuse getAllUsers, while validateUser and
 * validateEmail bind as the caller and scan the results for a single matching entry.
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

/**
 * The default attribute names and filter suit inetOrgPerson entries; the setters can replace them
 * before any search runs.
 */
public class GenericLdap implements LdapDirectory {
	
	/**
	 * Attribute IDs from search results are compared with these names ignoring case, so "Mail" and
	 * "mail" both match mailAttributeName.
	 */
	protected String uidAttributeName			= "uid";
	protected String mailAttributeName			= "mail";
	protected String passwordAttributeName		= "userPassword";
	protected String givenNameAttributeName		= "givenName";
	protected String displayNameAttributeName	= "displayName";
	/**
	 * May hold the placeholders $UID and $EMAIL, which getUserObjectFilter fills with escaped
	 * caller values for each search.
	 */
	protected String userObjectFilterStr		= "(objectclass=inetorgperson)";
	/**
	 * Prefix of the bind DN built by generateUserDN; it can differ from uidAttributeName, which is
	 * only used to read search results.
	 */
	protected String rdnAttributeName			= "uid";
	
	
	/**
	 * Builds the bind principal. A non-empty domain wins, so uid "u1" with domain "dom" yields
	 * "u1@dom". Otherwise, with base DN "dc=dom" and rdn "uid", it yields "uid=u1,dc=dom", or just
	 * "uid=u1" when ignore.baseDN.for.userDN is "true" or no base DN is given. A null uid still
	 * produces a string, but getInitialContext only uses it when uid is non-null.
	 */
	private String generateUserDN (final String uid, final String domain, final String baseDN) {
		String userDN = "";
		if (domain != null && domain.length() > 0) {
			userDN = uid + "@" + domain;
		} else if (baseDN  != null && baseDN .isEmpty() == false) {
			// If this system property is set, only the RDN is used in the DN, without the base DN
			if (System.getProperty("ignore.baseDN.for.userDN", "false").equalsIgnoreCase("true")) {
				userDN = rdnAttributeName + "=" +uid;	
			} else {
				userDN = rdnAttributeName + "=" +uid + "," + baseDN ;	
			}
		} else {
			userDN = rdnAttributeName + "=" +uid;
		}
		return userDN;
	}
	
	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 */
	private static String escapeFilterValue (final String value) {
		// Null passes through unchanged, so optional values can be handed in.
		if (value == null) {
			return null;
		}
		// Each special character becomes a backslash and two hex digits, so "a*b(c)" becomes
		// "a\2ab\28c\29". Caller text therefore cannot add wildcards or close the filter early.
		// The backslash is escaped as well, so escapes already in the input are not interpreted by
		// the server.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\':
					sb.append("\\5c");
					break;
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\0':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
	

	/**
	 * <b>Method: </b>getAllUsers<br>
	 * Called to obtain a list of all users in the directory.
	 *
	 * @throws VelroniaException 
	 */
	@Override
	public List<LdapUser> getAllUsers(String server, String userDN, String password, String baseDN) throws VelroniaException {
		// The list stays empty when the search returns no entries.
		List<LdapUser> availableUsers = new ArrayList<LdapUser> ();
		
		String searchString = getBaseDNString (baseDN);

		try {
		    // userDN is passed as the uid with no domain, so generateUserDN turns it into
		    // rdn=userDN,baseDN. A null userDN gives an anonymous bind.
		    DirContext context = getInitialContext (server, userDN, null, password, baseDN);

			SearchControls searchCtrls = new SearchControls(); 
			searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
			String filter = "(objectClass=*)";
			
			// The configured object filter replaces the match-all filter. $UID is filled from
			// userDN, and $EMAIL from userDN followed by "@" and an empty domain.
			filter = getUserObjectFilter (userDN, "");
			
			LoggingFW.log(10000, "LdapCommunication", "Search String: " + filter + ", DN: " + searchString);
			NamingEnumeration<SearchResult> values = context.search(searchString, filter, searchCtrls);
			while (values.hasMoreElements ()) {
				SearchResult result = (SearchResult) values.next();	
				Attributes attribs = result.getAttributes();
				LdapUser aNewUser = new LdapUser ();
				if (attribs != null) {
					boolean foundUid = false;
					for (	NamingEnumeration<? extends javax.naming.directory.Attribute> ae = attribs.getAll(); ae.hasMoreElements();){
						javax.naming.directory.Attribute attr = ae.next();
						String attributeID = attr.getID();
						// Only the first value decides whether an attribute is read. Attributes
						// whose first value is not a String, such as binary ones, are skipped.
						Object firstAttrValueObj = attr.get (0);
						if (firstAttrValueObj == null) {
							continue;
						}
						String firstAttrValue = "";
						if (firstAttrValueObj instanceof String) {
							firstAttrValue = (String)firstAttrValueObj;
						} else {
							LoggingFW.log(10000, "LdapCommunication", "Got an attribute other than string. " + firstAttrValueObj.getClass().getName());
							continue;
						}
							
						if ( attributeID.equalsIgnoreCase (mailAttributeName)) {
							// Every mail value is taken: the first becomes the primary mail and
							// the rest are stored as proxy addresses.
							for (NamingEnumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
								String email = vals.nextElement ().toString();
								if (aNewUser.mail == null) { // first email
									aNewUser.mail = email;
								} else { 
									aNewUser.setProxyAddress (email);
								}
							}
							// The flag is set only here, on a mail attribute, so entries without
							// any mail attribute are left out of the result.
							foundUid = true;
	
						} else if ( attributeID.equalsIgnoreCase (uidAttributeName)) {
							aNewUser.setUserID(firstAttrValue.toString());
						} else if ( attributeID.equalsIgnoreCase (displayNameAttributeName)) {
							aNewUser.setDisplayName(firstAttrValue.toString());
						} else if ( attributeID.equalsIgnoreCase (givenNameAttributeName)) {
							aNewUser.setDN(firstAttrValue.toString());
						}
					}
					
					if (foundUid) {
						if (LoggingFW.isDebugEnabled("LdapCommunication")) {
							LoggingFW.log(10000, "LdapCommunication", 
									"User found: " + aNewUser.userID + ", email: " + aNewUser.getMail());
						}
						availableUsers.add(aNewUser);							
					}
				}
			}
			context.close();
		} catch (CommunicationException ce) {
			// Unknown-host and SSL handshake root causes become VelroniaException with readable
			// messages.
			if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException) {
				throw new VelroniaException ("Unknown Host: " + ce.getMessage());
			} else if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException) {
				throw new VelroniaException ("SSL certificate exposed by the server is not trusted. " 
						+ ce.getRootCause().getMessage() + " - " + ce.getMessage(), ce);
			}
		} catch (NamingException e) {
			// Other naming errors, including a rejected bind, are wrapped with the original
			// exception as the cause.
			throw new com.velronia.commons.exception.VelroniaException (e.getMessage(), e);
		}
		return availableUsers;
	}

	@Override
	public List<String> getAvailableGroups(String server, String userDN,
			String password, String baseDN)
					throws com.velronia.commons.exception.VelroniaException {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	@Override
	public List<String[]> getAvailableOU(String server, String userDN, String password, String baseDN) 
	throws com.velronia.commons.exception.VelroniaException {
		// Always returns an empty list without contacting the server.
		List<String[]> results = new ArrayList<String[]> ();
		return results;
	}

	@Override
	public List<String> getDNs(String server)
			throws VelroniaException {
		List<String> results = new ArrayList<String> ();
		try {
			// Every argument except server is null, so the bind is anonymous and referrals are
			// followed.
			DirContext ctx = getInitialContext (server, null, null, null, null);
			// The empty name addresses the server's root entry, whose namingContexts attribute
			// lists the base DNs the server holds.
			Attributes atttrs = ctx.getAttributes("", new String[] {"namingContexts"});

			NamingEnumeration <? extends javax.naming.directory.Attribute> all = atttrs.getAll ();
			if (all == null) {
				return results;
			}
			
			while (all.hasMore ()) {
				Attribute oneAttrs = all.next ();
				for (NamingEnumeration<?> values = oneAttrs.getAll (); values.hasMore ();) {
					// Every value of every returned attribute is added as a string, so a server
					// with two naming contexts yields two entries.
					results.add (String.valueOf (values.next ()));
				}
			}
		} catch (NamingException e) {
			throw new com.velronia.commons.exception.VelroniaException (e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Creates a fresh context on each call; the caller owns it and closes it after its search.
	 */
	private DirContext getInitialContext (String server, final String uid, final String domain, final String password, final String baseDN) 
	throws NamingException {
		Properties properties = new java.util.Properties();

		// Configure LDAPS if the server ends with port 636
		if (server.endsWith(":636") == true) {
			server = "ldaps://" + server;
			
			// If the ldap.gullible system property is set to "true",
			// use the custom socket factory and disable endpoint identification
			boolean gullible = System.getProperty("ldap.gullible", "false").equals("true");	
			
			// The socket factory applies to this context only. The endpoint-identification
			// property, however, goes into the JVM's system properties and stays set for later
			// connections.
			if (gullible) {
				properties.put("java.naming.ldap.factory.socket", MySSLSocketFactory.class.getName());
				System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
			}
		} else {
			server = "ldap://" + server;
		}
		
		String userDN = generateUserDN (uid, domain, baseDN);
		
		properties.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		properties.put("java.naming.provider.url", server);
		
		// If no user is provided, use anonymous binds
		if (uid != null ) {
			// Simple authentication sends the DN from generateUserDN together with the password.
			properties.put("java.naming.security.principal", userDN);
			properties.put("java.naming.security.authentication", "simple");
		} else {
			// With no uid the bind is anonymous, and referrals to other servers are followed.
			properties.put("java.naming.security.authentication", "none");	// Use Anonymous binds
			properties.put("java.naming.referral", "follow");				// Follow referrals
		}

		// The password is added whenever it is present, even for an anonymous bind.
		if (password != null) {
			properties.put("java.naming.security.credentials", password);
		}

		LoggingFW.log(10000, "LdapCommunication", "About to fetch initial context for user: " + uid);
		
		if (LoggingFW.isDebugEnabled("LdapCommunication" ) == true) {
			Set<String> skipped = new HashSet<String> ();
			// The debug dump leaves out credentials. Setting show.pwd.4.ldap to "true" passes null
			// instead of this exclusion set.
			skipped.add("java.naming.security.credentials");	// Hide the password unless show.pwd.4.ldap is set
			if (System.getProperty("show.pwd.4.ldap", "false").equals("true")) {
				skipped = null;
			}
			LoggingFW.log(10000, "LdapCommunication", "Environment for Authentication: \r\n" + TGlob.printMapToString (properties, skipped));
		}
		
		// The connection and bind happen here, so wrong credentials or an unreachable host reach
		// the caller as a NamingException.
		InitialLdapContext retVal = new InitialLdapContext (properties, null);
		LoggingFW.log(10000, "LdapCommunication", "Initial context created: " + retVal.toString());
		return retVal;
	}
	
	
	/**
	 * <b>Method: </b>getAvailableDistributeList<br>
	 *
	 * @param matchingUsers - List of users retrieved using call to getAllUsers()
	 * @throws com.velronia.commons.exception.VelroniaException
	 */
	@Override
	public List<LdapGroup> getAvailableDistributeList (String server, String userDN, String password, String baseDN, List<LdapUser> matchingUsers)
			throws com.velronia.commons.exception.VelroniaException {
		// Returns null; callers must check for null.
		return null;
	}
	
	
	
	/**
	 * A null or empty base DN becomes "", so searches start at the root named by the provider URL.
	 */
	protected String getBaseDNString (String baseDN) {
		String searchString = "";
		if (baseDN == null || baseDN.isEmpty() == true) {
			searchString = "";
		} else {
			searchString = baseDN;
		}
		return searchString;
	}
	
	
	protected String getUidAttribute() {
		return uidAttributeName;
	}

	@Override
	public List<String> getValidEmailAddresses (String server, String userDN, String password, String baseDN)
	throws VelroniaException {
		List<String> emails = new ArrayList<String> ();
		// Only the primary mail of each user is collected; proxy addresses are not.
		List<LdapUser> userList = getAllUsers (server, userDN, password, baseDN);
		for (int i = 0; i < userList.size (); i++) {
			LdapUser ldapUser = (LdapUser)userList.get(i);
			if (userList.get(i).getMail() != null) {
				emails.add (ldapUser.getMail ());
			}
		}
		return emails;
	}


	/**
	 * Users who do not have any email associated with the account are skipped when skipUsersWithNoEmail is set.
	 */
	@Override
	public List<String> getValidUsersFromLdap (String server, String userDN, String password, String baseDN, boolean skipUsersWithNoEmail) 
	throws com.velronia.commons.exception.VelroniaException {
		List<String> usersFromLdap = new ArrayList<String> ();
		// Users come from getAllUsers, so only entries that carried a mail attribute reach this
		// loop.
		List<LdapUser> userList = getAllUsers (server, userDN, password, baseDN);
		for (int i = 0; i < userList.size (); i++) {
			LdapUser ldapUser = (LdapUser)userList.get(i);			
			if (skipUsersWithNoEmail == true && ldapUser.mail == null) {
				LoggingFW.log(20000, this, "AD user: " + ldapUser.userID + " does not have any associated email. Skipping.");
			} else {
				usersFromLdap.add (ldapUser.userID);
			}			
		}
		return usersFromLdap;
	}

	
	/**
	 * <b>Method: </b>setUidAttributeName<br>
	 * Specify a custom attribute name for search
	 *
	 * @param newName
	 */
	public void setUidAttributeName (final String newName) {
		// Changes which attribute is read as the user ID in results; the RDN used for binding is
		// left unchanged.
		this.uidAttributeName = newName;
	}
	
	/**
	 * <b>Method: </b>setRdnAttribute<br>
	 * This is the attribute used for constructing the user DN (as attribute=uid).
	 *
	 * @param newName
	 */
	public void setRdnAttribute (final String newName) {
		// Changes only the attribute used to build the bind DN, not the one read from results.
		this.rdnAttributeName = newName;
	}
	
	/**
	 * <b>Method: </b>setSearchAttributes<br>
	 * Sets the uid attribute, the RDN attribute and the user object filter together.
	 *
	 * @param uid    - The attribute
	 * @param rdn    - The RDN string to use. If this is empty or null, uid is used
	 * @param filter - The custom filter to use. If this is empty or null, default "(objectclass=inetorgperson)"
	 * will be used
	 */
	public void setSearchAttributes (String uid, String rdn, String filter) {
		this.uidAttributeName = uid;
		if (rdn == null || rdn.isEmpty() == true) {
			this.rdnAttributeName = uid;
		} else {
			this.rdnAttributeName = rdn;
		}
		if (filter == null || filter.isEmpty() == true) {
			userObjectFilterStr = "(objectclass=inetorgperson)";
		} else {
			userObjectFilterStr = filter;
		}
	}


	@Override
	public boolean validateEmail(String emailAddress, String domain, String uid, String password, String ldapServerHost, String baseDN)
			throws VelroniaException {
		String searchString = getBaseDNString (baseDN);
		
		try {
		    // Binds as the given user, with the domain if one is supplied, so a successful
		    // validation also proves the credentials.
		    DirContext context = getInitialContext (ldapServerHost, uid, domain, password, baseDN);

			SearchControls searchCtrls = new SearchControls(); 
			searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
			// The address is lowercased and then escaped, so "A*@x" is searched for as "a\2a@x".
			String filter = "(" + mailAttributeName + "=" + escapeFilterValue (emailAddress.toLowerCase ()) + ")";	
			
			NamingEnumeration<SearchResult> values = context.search(searchString, filter, searchCtrls);
			
			while (values.hasMoreElements ()) {
				SearchResult result = (SearchResult) values.next();
				Attributes attribs = result.getAttributes();
				LdapUser aNewUser = new LdapUser ();
				if (attribs != null) {
					boolean foundTheDesiredUser = false;
					for (
							NamingEnumeration<? extends javax.naming.directory.Attribute> ae = attribs.getAll();
							ae.hasMoreElements();
							){
						javax.naming.directory.Attribute attr = ae.next();
						String attributeID = attr.getID();
						Object firstAttrValueObj = attr.get (0);
						if (firstAttrValueObj == null) {
							continue;
						}
						String firstAttrValue = "";
						if (firstAttrValueObj instanceof String) {
							firstAttrValue = (String)firstAttrValueObj;
						} else {
							continue;
						}
						
						if ( attributeID.equalsIgnoreCase (mailAttributeName)) {
							for (NamingEnumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
								// Here every mail value, including the first, is stored as a proxy
								// address, and the primary mail stays unset.
								aNewUser.setProxyAddress (vals.nextElement ().toString());
							}
						} else if ( attributeID.equalsIgnoreCase (uidAttributeName)) {
							aNewUser.setUserID(firstAttrValue.toString());
							// An entry matches when its user ID equals uid ignoring case.
							if (aNewUser.getUserID().equalsIgnoreCase (uid) == true) {
								foundTheDesiredUser = true;
							}
						} else if ( attributeID.equalsIgnoreCase (displayNameAttributeName)) {
							aNewUser.setDisplayName(firstAttrValue.toString());
						} else if ( attributeID.equalsIgnoreCase (givenNameAttributeName)) {
							aNewUser.setDN(firstAttrValue.toString());
						}
					}
					
					// Does the proxy address have this email?
					if (aNewUser.getProxyAddress() != null) {
						// An entry also matches when any of its mail values equals the requested
						// address ignoring case. The first matching entry ends the search with
						// true.
						for (Object one: aNewUser.getProxyAddress()) {
							if (one.toString().equalsIgnoreCase (emailAddress) == true) {
								foundTheDesiredUser = true;
							}
						}
					}
					
					if (foundTheDesiredUser == true) {
						context.close();
						return true;
					}
				}
			}
			context.close();
		} catch (CommunicationException ce) {
			// Root causes are checked in turn: unknown host, SSL handshake, refused connection.
			// Any other communication failure still raises a general message.
			if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException) {
				throw new VelroniaException ("Unknown Host: " + ce.getMessage());
			} else if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException) {
				throw new VelroniaException ("SSL certificate exposed by the server is not trusted. " 
						+ ce.getRootCause().getMessage() + " - " + ce.getMessage(), ce);
			} else if (ce.getRootCause() != null && ce.getRootCause() instanceof ConnectException) {
				throw new VelroniaException ("Unable to connect to LDAP host. Ensure a firewall is not blocking the port. Error: " +
						ce.getRootCause().getMessage());
			} 
			
			throw new VelroniaException ("Unable to connect to LDAP due to a communication error: " + ce.getMessage());
			
		} catch (NamingException e) {
			// Logs to both the communication channel and the class's own log, then rethrows
			// without the original cause.
			LoggingFW.log(10000, "LdapCommunication", "Unable to validate user with LDAP. " + e.getMessage());
			LoggingFW.log(40000, this, "Unable to validate user with LDAP. " + e.getMessage());
			
			throw new VelroniaException ("Unable to contact LDAP server to validate user. " + e.getMessage());
			
		}
		// Reached when no entry matched either the uid or the address.
		return false;
	}

	
	/**
	 * Fills the placeholders in the configured filter. For "(&(objectclass=person)(uid=$UID))" and
	 * uid "a*", the result is "(&(objectclass=person)(uid=a\2a))". $EMAIL receives the escaped uid
	 * joined to the domain with "@".
	 */
	protected String getUserObjectFilter (String uid, String domain) {
		if (userObjectFilterStr == null) {
			return "";
		}
		String modifiedFilter = TGlob.replaceStr (userObjectFilterStr, "$UID", escapeFilterValue (uid));
		modifiedFilter = TGlob.replaceStr (modifiedFilter, "$EMAIL", escapeFilterValue (uid + "@" + domain));
		return modifiedFilter;
	}
	
	
	/**
	 * <b>Method: </b>validateUser<br>
	 * This method returns the LDAP user associated with the given uid, baseDN and password,
	 * or null if no matching user is found.
	 *
	 * @param uid - User ID
	 * @param password - Password
	 * @param domain 
	 * @param server - LDAP server host
	 * @param baseDN - DN
	 */
	@Override
	public LdapUser validateUser (String uid, String password, String domain, String server, String baseDN) {
		// No naming exception escapes this method. A rejected bind, a failed search and an absent
		// user all end in a null return.
		LoggingFW.log(10000, "LdapCommunication", "---------------  About to perform LDAP Auth. User: " + uid + ", domain: " + domain + ", host: " + server + ", DN: " + baseDN);
		
		String searchString = getBaseDNString (baseDN);
		
		try {
			// Authenticate as given user against the given directory server. Use the same DN for searching too.
		    DirContext context = getInitialContext (server, uid, domain, password, baseDN);

			SearchControls searchCtrls = new SearchControls(); 
			searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE); 
			String filter = "(objectClass=*)";
			
			filter = "(" + uidAttributeName + "=" + uid + ")";
			
			// Use the configured user object filter
			filter = getUserObjectFilter (uid, domain);
			
			LoggingFW.log(10000, "LdapCommunication", "About to search:  " + searchString + ", filter: " + filter);
			NamingEnumeration<SearchResult> values = context.search(searchString, filter, searchCtrls);
			while (values.hasMoreElements ()) {
				SearchResult result = (SearchResult) values.next();
				Attributes attribs = result.getAttributes();
				LdapUser aNewUser = new LdapUser ();
				if (attribs != null) {
					boolean foundTheDesiredUser = false;
					for (
							NamingEnumeration<? extends javax.naming.directory.Attribute> ae = attribs.getAll();
							ae.hasMoreElements();
							){
						javax.naming.directory.Attribute attr = ae.next();
						String attributeID = attr.getID();
						Object firstAttrValueObj = attr.get (0);
						if (firstAttrValueObj == null) {
							continue;
						}
						String firstAttrValue = "";
						if (firstAttrValueObj instanceof String) {
							firstAttrValue = (String)firstAttrValueObj;
						} else {
							continue;
						}
						
						if ( attributeID.equalsIgnoreCase (mailAttributeName)) {
							for (NamingEnumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
								String val = vals.nextElement ().toString();
									
									// The first mail value becomes the primary mail and later
									// values become proxy addresses, as in getAllUsers.
									if (aNewUser.mail == null) {	// first email
										aNewUser.mail = val;
									} else {
										aNewUser.setProxyAddress(val);		// This will be the proxy address
									}
								}
								
						} else if ( attributeID.equalsIgnoreCase (uidAttributeName)) {
							aNewUser.setUserID(firstAttrValue.toString());
							// Only the uid attribute decides the match here; mail values do not,
							// unlike in validateEmail.
							if (aNewUser.getUserID().equalsIgnoreCase (uid) == true) {
								foundTheDesiredUser = true;
							}
						} else if ( attributeID.equalsIgnoreCase (displayNameAttributeName)) {
							aNewUser.setDisplayName(firstAttrValue.toString());
						} else if ( attributeID.equalsIgnoreCase (givenNameAttributeName)) {
							aNewUser.setDN(firstAttrValue.toString());
						}
					}
					
					// The first matching entry is returned with the attributes read for it;
					// entries before it are discarded.
					if (foundTheDesiredUser == true) {
						LoggingFW.log(10000, "LdapCommunication", 
								"User found: " + aNewUser.userID + ", email: " + aNewUser.mail);
						context.close();
						return aNewUser;
					}
				}
			}
			context.close();
		} catch (NamingException e) {
			LoggingFW.log(10000, "LdapCommunication", "Unable to validate user with LDAP. " + e.getMessage());
			LoggingFW.log(40000, this, "Unable to validate user with LDAP. " + e.getMessage());
		}
		
		// Reached when no entry matched or a naming error was caught.
		LoggingFW.log(10000, "LdapCommunication", "No matching user found. UID: " + uid + ", baseDN: " + baseDN);
		return null;
	}
	
}
