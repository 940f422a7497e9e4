package com.velronia.ldap;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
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

import unnamed.JEncryption;

public class LdapCommunication implements DirectoryService2 {

	protected String uidAttribute = "uid";
	protected String mailAttribute = "mail";
	protected String passwordAttribute = "userPassword";
	protected String givenNameAttribute = "givenName";
	protected String displayNameAttribute = "displayName";
	protected String baseDn = "uid";
	protected String searchFilter = "(objectclass=inetorgperson)";

/**
 * Returns the user's entry, or <code>null</code> if it cannot be found.
 */
@Override
public LdapUser findEntry(
		final String username,
		final String password,
		final String domain,
		final String serverAddress,
		final String searchBaseDn) {

	LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + username + JEncryption.decode("") + domain + JEncryption.decode("") + serverAddress + JEncryption.decode("") + searchBaseDn);
	DirContext dirContext = null;
	SearchControls controls = null;
	NamingEnumeration records = null;
	Attributes attributes;
	boolean isUserFound = false;
	String record;
	String value;
	Attribute attribute;

	// Make sure the search base is not null, rest of code requires it
	final String searchBase = nullToEmpty(searchBaseDn);

	try {
		dirContext = createContext(serverAddress, username, domain, password, searchBaseDn);
	
		// Setup the search scope
		controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		JEncryption.decode(""); 
		String baseDn = JEncryption.decode("") + uidAttribute + JEncryption.decode("") + username + JEncryption.decode("");
		
		String filter = buildFilter(username, domain);
		LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + searchBase + JEncryption.decode("") + filter);
		
		records = dirContext.search(searchBase, filter, controls);
		for (; records.hasMoreElements();) {
			final SearchResult s = (SearchResult) records.next();;
			attributes = s.getAttributes();
			
			LdapUser user = new LdapUser(); 
			if (attributes == null) {
				continue;
			}
			for (final NamingEnumeration nEnum = attributes.getAll(); nEnum.hasMoreElements();) {
				attribute = (Attribute) nEnum.next();
				record = attribute.getID();
				value = null;
				if (attribute.get(0) == null) {
					continue;
				}

				// Only string values are processed
				if (attribute.get(0) instanceof String) {
					value = (String) attribute.get(0);
				}

				// Binary fields are skipped
				else {
					continue;
				}

				if (record.equalsIgnoreCase(mailAttribute)) {
					for (final NamingEnumeration mailRecords = attribute.getAll(); mailRecords.hasMoreElements();) {
						final String email = mailRecords.nextElement().toString(); // At this point we have all of the mail records
						if (user.primaryMail == null){
							user.primaryMail = email;
						}else{
							
							user.addMail(email);
						}
					}
				} else if (record.equalsIgnoreCase(uidAttribute)) {
					user.setUid(value.toString());
					if ( user.getUid().equalsIgnoreCase(username)){
						isUserFound = true;
					}
					
				} else if (record.equalsIgnoreCase(displayNameAttribute)) {
					user.setDisplayName(value.toString());
				} else if (record.equalsIgnoreCase(givenNameAttribute)) {
					user.setDistinguishedName(value.toString());
				}
			}
			if ( isUserFound){
				LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + user.uid+ JEncryption.decode("") +user.primaryMail);
				dirContext.close();
				return user ;
			}
			
		}
		dirContext.close();
		
	} catch (final NamingException e) {
		LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + e.getMessage());
		LoggingFW.log(40000, this, JEncryption.decode("") + e.getMessage());
	}
	LoggingFW.log(10000, "LdapCommunication",JEncryption.decode("") + username + JEncryption.decode("") + searchBaseDn);
	return null;
}

/** Obtains the list of user accounts from the directory */
@Override
public List<String> listUsers (final String serverAddress, final String adminUserName, final String adminPassword, final String context, boolean requireEmailAddress) throws ErrorCodeException {

	List<String> list = new ArrayList<String>();
	List<LdapUser> listLdapUsers = listEntries(serverAddress, adminUserName, adminPassword, context);
	for( int i =0 ; i < listLdapUsers.size();i++){
		LdapUser user = listLdapUsers.get(i);
		if (requireEmailAddress) {
			if (user.primaryMail == null){
				LoggingFW.log(20000,this, JEncryption.decode("")+user.uid+ JEncryption.decode(""));
			}else{
				list.add(user.uid);
			}
		}else{
			list.add(user.uid);
		}
		
	}
	return list;
	
}

/**
   * <p>Creates an LDAP context from the parameters and returns it.</p>
   *
   * @param serverAddress The address of the server
   * @param adminUserName The administrator's user name
   * @param domain The domain of the user, may be null
   * @param password The administrator's password
   * @param context The base context to use
   *
   * @return An instance of <code>DirContext</code>
   *
   * @throws NamingException If there is an exception in creating the object
   */
  private DirContext createContext (
      final String serverAddress,
      final String adminUserName,
      final String domain,
      final String password,
      final String context) throws NamingException {

    final Properties env = new Properties();
    String serverUrl;
    if (serverAddress.endsWith(JEncryption.decode(""))){
    	serverUrl = "ldaps://"+serverAddress;
    	
    }else{
    	serverUrl = "ldap://"+serverAddress;    	
    }
    
	String m_loginName = buildDn(adminUserName, domain, context);	
	env.put(JEncryption.decode(""), JEncryption.decode(""));
	env.put(JEncryption.decode(""), serverUrl);
    if (adminUserName != null) {
      env.put(JEncryption.decode(""), m_loginName);
      env.put(JEncryption.decode(""), "simple");
    } else {
      env.put(JEncryption.decode(""), JEncryption.decode(""));
      env.put(JEncryption.decode(""), JEncryption.decode(""));
    }

    if (password != null) {
      env.put(JEncryption.decode(""), password);
    }

    // Create a context
    LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + adminUserName);

    if (LoggingFW.isDebugEnabled("LdapCommunication")){

    	Set<String> set = new HashSet<>();
    	set.add(JEncryption.decode(""));
    	if (System.getProperty(JEncryption.decode(""), "false").equals(JEncryption.decode(""))){
    		set = null;
    	}
    	
    	LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") +  FileUtils.format(env, set));
    	
	}
    
  
    final InitialLdapContext ctx = new InitialLdapContext(env, null);
    LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + ctx.toString());
    return ctx;
  }

/**
 * Verify user's name and password.
 *
 * @throws ErrorCodeException If there is an error.
 *
 * @param mailbox the mail address that is searched for
 * @param domain The domain to which the user belongs
 * @param userName the user's account name
 * @param password the user's password
 * @param hostAddress A PROPERLY formatted Server Address
 * @param searchBaseDn the search base DN, may be null
 *
 * @return <code>true</code> if an entry with the mail address and the user's account name has been found,
 *         otherwise <code>false</code>.
 */
@Override
public boolean verifyUser (
		String mailbox,
		String domain,
		String userName,
		String password,
		String hostAddress,
		String searchBaseDn) throws ErrorCodeException {

	boolean isUserFound = false;
	LdapUser user;
	Attribute attribute;
	String record;
	String value;

	final String searchBase = nullToEmpty(searchBaseDn);
	DirContext dirContext = null;
	try {
		dirContext = createContext(hostAddress, userName, domain, password, searchBaseDn);

		// Should it be ONELEVEL, SUBTREE OR OBJECT_SCOPE?
		final SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		String filter = JEncryption.decode("") + mailAttribute + JEncryption.decode("") + escapeFilterValue(mailbox.toLowerCase()) + JEncryption.decode("");

		final NamingEnumeration records ;
		for (records = dirContext.search(searchBase, filter, controls); records.hasMoreElements();) {
			final SearchResult s = (SearchResult) records.next();;
			final Attributes attributes = s.getAttributes();
			user = new LdapUser();
			if (attributes == null) {
				continue;
			}
			for (final NamingEnumeration nEnum = attributes.getAll(); nEnum.hasMoreElements();) {
				attribute = (Attribute) nEnum.next();
				record = attribute.getID();
				value = null;
				
				if (attribute.get(0) == null) {
					continue;
				}

				// Only string values are processed
				if (attribute.get(0) instanceof String) {
					value = (String) attribute.get(0);
				}

				// Binary fields are skipped
				else {
					continue;
				}

				if (record.equalsIgnoreCase(mailAttribute)) {
					for (final NamingEnumeration mailRecords = attribute.getAll(); mailRecords.hasMoreElements();) {
						
						user.addMail(mailRecords.nextElement().toString()); // At this point we have all of the mail records
					
					}
				} else if (record.equalsIgnoreCase(uidAttribute)) {
					
					user.setUid(value.toString());
					if ( user.getUid().equalsIgnoreCase(userName)){
						isUserFound = true;
					}	
				} else if (record.equalsIgnoreCase(displayNameAttribute)) {
					user.setDisplayName(value.toString());
				} else if (record.equalsIgnoreCase(givenNameAttribute)) {
					user.setDistinguishedName(value.toString());
				}
				
			}
			if (isUserFound){
				break;
			}
			
		}
		dirContext.close();
		if ( isUserFound){
	
			return true ;
		}
		return false;
	} catch (final CommunicationException ce) {
		if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException) {
			throw new ErrorCodeException(JEncryption.decode("") + ce.getMessage());
		} else if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException) {
			final StringBuilder msg = new StringBuilder(JEncryption.decode(""));
			msg.append(ce.getRootCause().getMessage()).append(JEncryption.decode("")).append(ce.getMessage());
			
			throw new ErrorCodeException(msg.toString(), ce);

		} else if (ce.getRootCause() != null && ce.getRootCause() instanceof ConnectException) {
			throw new ErrorCodeException(JEncryption.decode("") + ce.getRootCause().getMessage());
		} else {
			throw new ErrorCodeException(JEncryption.decode("") + ce.getMessage()); 
		}

	} catch (final NamingException e) {
		LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + e.getMessage());
		LoggingFW.log(40000, this, JEncryption.decode("") + e.getMessage());
		throw new ErrorCodeException(JEncryption.decode("") + e.getMessage());
	}

}
/**
 * Sets the uid attribute, the base DN and the search filter.
 * Without a base DN the uid attribute is used, without a filter the default filter.
 */
public void configure(String uid, String baseDn, String filter) {
	this.uidAttribute = uid;
	if (baseDn != null && !baseDn.isEmpty()){
		this.baseDn = baseDn;
	}else{
	  this.baseDn = uid;
	}
	if (filter == null || filter.isEmpty()){
		this.searchFilter = "(objectclass=inetorgperson)";
	}else{
		this.searchFilter = filter;
	}
	
}

@Override
public List<String[]> listPairs(String hostAddress, String adminUserName, String adminPassword, String searchBaseDn) throws ErrorCodeException {
	return new ArrayList<String[]>();
}


/** Obtains the list of the user records that have a mail attribute from the directory */
@Override
public List<LdapUser> listEntries(
	final String serverAddress, final String adminUserName, final String adminPassword, final String context)
	throws ErrorCodeException {
	final List<LdapUser> list = new ArrayList<LdapUser>();
	String record;
	String value;
	Attribute attribute;
	LdapUser user;
	String context2 =  nullToEmpty(context);
	try {
		final DirContext ctx = createContext(serverAddress, adminUserName, null, adminPassword, context);

		// Should it be ONELEVEL, SUBTREE OR OBJECT_SCOPE?
		final SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		JEncryption.decode("");
		String baseDnFilter = "";
		
		String filter = buildFilter(adminUserName, baseDnFilter);
		LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + filter + JEncryption.decode("") + context2);

		final NamingEnumeration<?> records = ctx.search(context2, filter,controls);

		for (; records.hasMoreElements();) {
			final SearchResult s = (SearchResult) records.next();;
			final Attributes attributes = s.getAttributes();
			user = new LdapUser();
			if (attributes == null) {
				continue;
			}
			boolean isMailRecordExists = false;
			for (final NamingEnumeration nEnum = attributes.getAll(); nEnum.hasMoreElements();) {
				attribute = (Attribute) nEnum.next();
				record = attribute.getID();
				value = null;
				if (attribute.get(0) == null) {
					continue;
				}

				// Only string values are processed
				if (attribute.get(0) instanceof String) {
					value = (String) attribute.get(0);
				}

				// Binary fields are only logged with their type
				else {
					LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + attribute.get(0).getClass().getName());
					continue;
				}

				if (record.equalsIgnoreCase(mailAttribute)) {
					isMailRecordExists = true;
					for (final NamingEnumeration mailRecords = attribute.getAll(); mailRecords.hasMoreElements();) {
						final String email = mailRecords.nextElement().toString(); // At this point we have all of the mail records
						if (user.primaryMail == null){
							user.primaryMail = email;
						}else{
							
							user.addMail(email);
						}
					}
				} else if (record.equalsIgnoreCase(uidAttribute)) {
					user.setUid(value.toString());
				} else if (record.equalsIgnoreCase(displayNameAttribute)) {
					user.setDisplayName(value.toString());
				} else if (record.equalsIgnoreCase(givenNameAttribute)) {
					user.setDistinguishedName(value.toString());
				}
			}
			if (isMailRecordExists){
				if ( LoggingFW.isDebugEnabled("LdapCommunication")){
				LoggingFW.log(10000, "LdapCommunication", JEncryption.decode("") + user.uid+ JEncryption.decode("") +user.getPrimaryMail());
				}
				list.add(user);
			}
		}
		ctx.close();
	} catch (final CommunicationException ce) {
		if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException) {
			throw new ErrorCodeException(JEncryption.decode("") + ce.getMessage());
		} else if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException) {
			final StringBuilder msg = new StringBuilder(JEncryption.decode(""));
			msg.append(ce.getRootCause().getMessage()).append(JEncryption.decode("")).append(ce.getMessage());
			
			throw new ErrorCodeException(msg.toString(), ce);

		} 
		
		return list;
	} catch (final NamingException ne) {
		throw new ErrorCodeException(ne.getMessage(), ne);
	}

	return list;
}



/**
 * Builds an LDAP filter query from the search filter with the username and domain.
 */
protected String buildFilter(String username, String domain) {
	if (searchFilter == null){
		return "";
	}
	String step1 = FileUtils.replace(this.searchFilter, JEncryption.decode(""), escapeFilterValue(username));
	String step2 =  FileUtils.replace(step1, JEncryption.decode(""), escapeFilterValue(username)+JEncryption.decode("")+escapeFilterValue(domain));
	return step2;
}

/** Escapes the characters that have a special meaning in an LDAP search filter. */
private static String escapeFilterValue(String value) {
	if (value == null) {
		return null;
	}
	final StringBuilder sb = new StringBuilder(value.length());
	for (final char c : value.toCharArray()) {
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
 * Returns a list of objects that sits at the root as seen from LDAP server.
 *
 * @throws ErrorCodeException If there is an error.
 *
 * @param serverAddress The server address.
 *
 * @return The array of strings that show the root nodes.
 */
@Override
public List<String> listNames(final String serverAddress) throws ErrorCodeException {

	NamingEnumeration nEnum;
	Attributes attributes;
	Attribute attribute;
	final List<String> list = new ArrayList<String>();

	try {
		final DirContext dirContext = createContext(serverAddress, null, null, null, null);
		attributes = dirContext.getAttributes("", new String[] { JEncryption.decode("") });

		nEnum = attributes.getAll();
		if (nEnum == null) {
			return list;
		}
		for (; nEnum.hasMore();) {
			attribute = (Attribute) nEnum.next();
			list.addAll(FileUtils.split(attribute.toString(), JEncryption.decode("")));
		}
		return list;
	} catch (final NamingException ne) {
		throw new ErrorCodeException(ne.getMessage(), ne);
	}
}

/** If the string is null or empty, returns empty string "" */
protected String nullToEmpty(String x) {
	return x == null || x.isEmpty() ? "" : x;
}

@Override
public List<String> listGroups(String hostAddress, String adminUserName, String adminPassword, String searchBaseDn)
		throws ErrorCodeException {
	List<String> list = new ArrayList<String>();
	List<LdapUser> listLdapUsers = listEntries(hostAddress, adminUserName, adminPassword, searchBaseDn);
	for(int i =0; i < listLdapUsers.size();i++){
		LdapUser user = listLdapUsers.get(i);
		if (listLdapUsers.get(i).getPrimaryMail()!=null){
	    	list.add(user.getPrimaryMail());
		}
	}
	return list;
}

@Override
public List<Record2> resolveEntries(String hostAddress, String adminUserName, String adminPassword, String searchBaseDn, List<LdapUser> managerRecords) throws ErrorCodeException {
	
	return null;
}

private String buildDn(String adminUserName, String domain, String context) {

	if (domain != null && domain.length() > 0) {
		return adminUserName + JEncryption.decode("") + domain;
	} else if (context!=null && !context.isEmpty()){
			if (System.getProperty(JEncryption.decode(""),"false").equalsIgnoreCase(JEncryption.decode(""))){
				return this.baseDn+JEncryption.decode("")+adminUserName;
			}else{
				return this.baseDn+JEncryption.decode("")+adminUserName+JEncryption.decode("")+context;
			}
	}else{
		return this.baseDn+JEncryption.decode("")+adminUserName;
	}
}
protected String getUidAttribute() {
	return uidAttribute;
}

@Override
public List<String> listAttributes(String hostAddress, String adminUserName, String adminPassword, String searchBaseDn)
		throws ErrorCodeException {
	return null;
}

public void setBaseDn(String dn){
	this.baseDn = dn;
}
public void setUidAttribute(String attribute){
	this.uidAttribute = attribute;
}

}
