/*
 * Queries a directory whose users sit under ou=people beneath a caller-supplied base DN, each
 * entry named by uid. Every query method opens its own context through getInitialContext, which
 * does a simple bind as uid=<escaped uid>,ou=people,<baseDN>, so a wrong password shows up as a
 * NamingException before any search runs. getAllUsers is the shared listing path:
 * getValidEmailAddresses and getValidUsersFromLdap call it and then pick one field from each
 * returned user. validateEmail and validateUser run their own searches and build an LdapUser from
 * attributes the same way, but they report failure as false or null instead of throwing. No state
 * is kept in fields between calls.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

/**
 * This class provides an implementation for querying a Zimbra Ldap Directory. 
 * 
 */
public class ZimbraLdap implements LdapDirectory {

    /**
     * Given the user name and baseDN, a user DN will be constructed. The returned value can also
     * be used to validate user credetials.
     * @param uid login id
     * @param baseDN baseDN
     * @return fully qualified name in LDAP directory
     */
    private String generateUserDN( String uid, String baseDN) {
        /*
         * Following is the format of a user DN in ZIMBRA LDAP. It is slightly different than what is 
         * used for Active Directory server.
         */
        return "uid=" + Rdn.escapeValue( uid) + ",ou=people," + baseDN;
    }
    /**
     * @see com.velronia.commons.ldap.LdapDirectory#getAllUsers(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
	public List<LdapUser> getAllUsers( String server, String uid, String password, String baseDN) throws VelroniaException {

        List<LdapUser> availableUsers= new ArrayList<LdapUser>();
        
        // Subtree scope with (objectClass=*) returns every entry under ou=people, not only users;
        // entries without a mail attribute are dropped at the foundUid check below.
        String searchString= " ou=people," + baseDN;

        try {
            // The uid argument is a plain login id, not a DN; getInitialContext builds the bind DN
            // from it and baseDN.
            DirContext context= getInitialContext( server, uid, password, baseDN);

            SearchControls searchCtrls= new SearchControls();
            searchCtrls.setSearchScope( SearchControls.SUBTREE_SCOPE);

            String filter= "(objectClass=*)";
            NamingEnumeration<SearchResult> values= context.search( searchString, filter, searchCtrls);
            
            while (values.hasMoreElements()) {
                SearchResult result= values.next();
                Attributes attribs= result.getAttributes();

                LdapUser aNewUser= new LdapUser();
                if ( attribs != null) {
                    boolean foundUid= false;
                    NamingEnumeration<? extends Attribute> ae= attribs.getAll();
                    while ( ae.hasMoreElements()) {
                        Attribute attr= ae.next();
                        String attributeID= attr.getID();
                        Object firstAttrValue= (String) attr.get( 0); {

                            // This continue moves on to the next attribute of the same entry, so
                            // an attribute whose first value is null is ignored and the entry is
                            // still processed.
                            if ( firstAttrValue == null)
                                continue;
                            
                            // The first mail value fills mail and every later value becomes a
                            // proxy address; for example, values a@x and b@x give mail=a@x and one
                            // proxy address b@x.
                            if ( attributeID.equalsIgnoreCase( "mail")) {
                                NamingEnumeration<?> vals = attr.getAll();
                                while ( vals.hasMoreElements()) {
                                    String email= vals.nextElement().toString();
                                    if ( aNewUser.mail == null) {
                                        aNewUser.mail= email;
                                    } else {
                                        aNewUser.setProxyAddress( email);
                                    }
                                }
                                // Only the mail branch sets this flag, so despite its name an
                                // entry is kept when it has a mail attribute, whether or not it
                                // has a uid.
                                foundUid= true;
                            } else if ( attributeID.equalsIgnoreCase( "uid")) {
                                aNewUser.setUserID( firstAttrValue.toString());
                            } else if ( attributeID.equalsIgnoreCase( "displayName")) {
                                aNewUser.setDisplayName( firstAttrValue.toString());
                            } else if ( attributeID.equalsIgnoreCase( "givenName")) {
                                // The givenName value is stored through setDN.
                                aNewUser.setDN( firstAttrValue.toString());
                            } 
                        }
                    }

                    if ( foundUid)
                        availableUsers.add( aNewUser);
                }
            }

            context.close();

        } catch ( NamingException e) {
            // Any directory failure, including a rejected bind, is rethrown with the original
            // cause, and the users collected so far are discarded.
            throw new VelroniaException( e.getMessage(), e);
        }
        return availableUsers;
    }

    /**
     * Not supported
     * @see com.velronia.commons.ldap.LdapDirectory#getAvailableDistributeList(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.List)
     */
    @Override
	public List<LdapGroup> getAvailableDistributeList( String server, String userDN, String password, String baseDN, List<LdapUser> matchingUsers) throws VelroniaException {
    	// Returns null, not an empty list, so callers must check for null before iterating.
    	return null;
	}

    @Override
	public List<String> getAvailableGroups( String server, String userDN, String password, String baseDN) throws VelroniaException {
		// Also returns null for every input.
		return null;
	}

    /**
     * Given the configuration, returns names of the organization units. The return
     * value is a list of organization fully qualified name and organization name.
     * 
     * @see com.velronia.commons.ldap.LdapDirectory#getAvailableOU(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
	public List<String[]> getAvailableOU( String server, String userDN, String password, String baseDN) throws VelroniaException {
    	// Always returns exactly one pair: the label people and the ou=people path built from
    	// baseDN. No directory call is made, and server and credentials are not used.
    	List<String[]> results= new ArrayList<String[]>();
    	String[] oneOu= new String[2];
    	oneOu[0]= "people";
    	oneOu[1]= " ou=people," + baseDN;

    	results.add( oneOu);
    	return results;
    }
    
    /**
     * Not Supported
     * @see com.velronia.commons.ldap.LdapDirectory#getDNs(java.lang.String)
     */
    @Override
	public List<String> getDNs( String server) throws VelroniaException {
    	// Returns a new empty list for any server.
    	return new ArrayList<String>();
    }
    
    private DirContext getInitialContext( String server, String uid, String password, String baseDN) throws NamingException {
        server= "ldap://" + server;
        // For example, uid jdoe and baseDN dc=ldap,dc=example give the principal
        // uid=jdoe,ou=people,dc=ldap,dc=example.
        String userDN= generateUserDN( uid, baseDN);

        Properties properties= new Properties();
        properties.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        properties.put( Context.PROVIDER_URL, server);
        // Creating the InitialLdapContext performs the simple bind with these credentials, so bad
        // credentials throw from the return line.
        properties.put( Context.SECURITY_AUTHENTICATION, "simple");
        properties.put( Context.SECURITY_PRINCIPAL, userDN);
        properties.put( Context.SECURITY_CREDENTIALS, password);
        return new InitialLdapContext( properties, null);
    }

    /**
     * @see com.velronia.commons.ldap.LdapDirectory#getValidEmailAddresses(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
	public List<String> getValidEmailAddresses( String server, String userDN, String password, String baseDN) throws VelroniaException {
        List<String> emails= new ArrayList<String>();
        // The parameter named userDN is passed as getAllUsers' uid and turned into a DN there, so
        // callers must pass a plain login id.
        List<LdapUser> userList= getAllUsers( server, userDN, password, baseDN);
        for ( int i = 0; i < userList.size(); i++) {
            LdapUser ldapUser= (LdapUser) userList.get( i);
            // Only the primary mail of each user is collected; the proxy addresses built from
            // later mail values are left out.
            if ( userList.get( i).getMail() != null)
                emails.add( ldapUser.getMail());
        }
        return emails;
    }

    /**
     * @see com.velronia.commons.ldap.LdapDirectory#getValidUsersFromLdap(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    @Override
	public List<String> getValidUsersFromLdap( String server, String userDN, String password, String baseDN, boolean skipUsersWithNoEmail) throws VelroniaException {
        List<String> usersFromLdap= new ArrayList<String>();
        List<LdapUser> userList= getAllUsers( server, userDN, password, baseDN);
        for ( int i = 0; i < userList.size(); i++) {
            LdapUser ldapUser= (LdapUser) userList.get( i);
            if ( skipUsersWithNoEmail && ldapUser.mail== null) {
                LoggingFW.log( 20000, this, "AD user: " + ldapUser.userID + " does not have any associated email. Skipping.");                    
            } else {
                // userID is null when an entry has mail but no uid attribute, and that null is
                // added as it is.
                usersFromLdap.add( ldapUser.userID);
            }
        }
        return usersFromLdap;
    }

    /**
     * @see com.velronia.commons.ldap.LdapDirectory#validateEmail(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
	public boolean validateEmail( String emailAddress, String domain, String uid, String password, String ldapServerHost, String baseDN) throws VelroniaException { 

        String searchString= "ou=people," + baseDN;

        try {
            DirContext context= getInitialContext( ldapServerHost, uid, password, baseDN);

            SearchControls searchCtrls= new SearchControls();
            searchCtrls.setSearchScope( SearchControls.SUBTREE_SCOPE);

            // the address is passed as a filter argument so it gets escaped
            String filter= "(mail={0})";

            // The address is lowercased before it fills {0} in the filter.
            NamingEnumeration<SearchResult> values= context.search( searchString, filter, new Object[] { emailAddress.toLowerCase() }, searchCtrls);

            while (values.hasMoreElements()) {
                SearchResult result= values.next();
                Attributes attribs= result.getAttributes();

                LdapUser aNewUser= new LdapUser();
                if ( attribs != null) {
                    boolean foundTheDesiredUser= false;
                    NamingEnumeration<? extends Attribute> ae= attribs.getAll();
                    while ( ae.hasMoreElements()) {
                        Attribute attr= ae.next();
                        String attributeID= attr.getID();
                        Object firstAttrValue= (String) attr.get( 0); {

                            if ( firstAttrValue == null)
                                continue;
                            
                            if ( attributeID.equalsIgnoreCase( "mail")) {
                                NamingEnumeration<?> vals = attr.getAll();
                                while ( vals.hasMoreElements()) {
                                    // Every mail value goes to the proxy list here, because the
                                    // built user is used only for the uid check.
                                    aNewUser.setProxyAddress( vals.nextElement().toString());
                                }
                            } else if ( attributeID.equalsIgnoreCase( "uid")) {
                            	aNewUser.setUserID( firstAttrValue.toString());
                            	// A match also needs the entry's uid to equal the bind uid,
                            	// ignoring case, so this confirms only addresses held by the
                            	// authenticating user; another user's address yields false.
                            	if ( aNewUser.getUserID().equalsIgnoreCase( uid))
                            		foundTheDesiredUser= true;
                            } else if ( attributeID.equalsIgnoreCase( "displayName")) {
                            	aNewUser.setDisplayName( firstAttrValue.toString());
                            } else if ( attributeID.equalsIgnoreCase( "givenName")) {
                            	aNewUser.setDN( firstAttrValue.toString());
                            } 
                        }
                    }

                    if ( foundTheDesiredUser) {
                    	// The method returns at the first entry that matches and closes the
                    	// context first.
                    	context.close();
                    	return true;
                    }
                }
            }

            context.close();

        } catch ( NamingException e) {
        	// Failures, including a rejected bind, are logged and end in false, so callers cannot
        	// tell a wrong password from an unknown address.
        	LoggingFW.log( 10000, "LdapCommunication", "Unable to validate user with Zimbra LDAP. " + e.getMessage());
        	LoggingFW.log( 40000, this, "Unable to validate user with Zimbra. " + e.getMessage());
        }
        return false;
    }
    
	@Override
	public LdapUser validateUser( String uid, String password, String _domain, String server, String baseDN) {
		
		// The search base is the user's own entry; for example, jdoe gives "
		// uid=jdoe,ou=people,dc=ldap,dc=example", and subtree scope returns that entry and
		// anything under it.
		String searchString = " uid=" + Rdn.escapeValue(uid) + ",ou=people," + baseDN;
		try {
			// Binding as the same uid with the given password is what checks the credentials; a
			// wrong password throws before the search.
			DirContext context = getInitialContext(server, uid, password, baseDN);

			SearchControls searchCtrls = new SearchControls();
			searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String filter = "(objectClass=*)";
			NamingEnumeration<SearchResult> values = context.search(searchString, filter, searchCtrls);

			while (values.hasMoreElements()) {
				SearchResult result = values.next();
				Attributes attribs = result.getAttributes();

				LdapUser aNewUser = new LdapUser();
				if (attribs != null) {
					boolean foundTheDesiredUser = false;
					NamingEnumeration<? extends Attribute> ae = attribs.getAll();
					while (ae.hasMoreElements()) {
						Attribute attr = (Attribute) ae.next();
						String attributeID = attr.getID();
						Object firstAttrValue = (String) attr.get(0);
						{

							if (firstAttrValue == null)
								continue;

							if (attributeID.equalsIgnoreCase("mail")) {
								NamingEnumeration<?> vals = attr.getAll();
								while (vals.hasMoreElements()) {
									String email = vals.nextElement().toString();
									if (aNewUser.mail == null) {
										aNewUser.mail = email;
									} else {
										aNewUser.setProxyAddress(email);
									}
								}
							} else if (attributeID.equalsIgnoreCase("uid")) {
								aNewUser.setUserID(firstAttrValue.toString());
								// The user is returned only when its uid attribute equals the
								// given uid, ignoring case.
								if (aNewUser.getUserID().equalsIgnoreCase(uid))
									foundTheDesiredUser = true;
							} else if (attributeID.equalsIgnoreCase("displayName")) {
								aNewUser.setDisplayName(firstAttrValue.toString());
							} else if (attributeID.equalsIgnoreCase("givenName")) {
								aNewUser.setDN(firstAttrValue.toString());
							}
						}
					}

					if (foundTheDesiredUser) {
						context.close();
						return aNewUser;
					}
				}
			}

			context.close();
		} catch (NamingException e) {
			// Any directory error is logged and ends in null, the same result as finding no
			// matching entry.
			LoggingFW.log( 10000, "LdapCommunication", "Unable to validate user with Zimbra LDAP. " + e.getMessage());
			LoggingFW.log( 40000, this, "Unable to validate user with Zimbra. " + e.getMessage());
		}
		return null;
	}
}
