/*
 * Reads accounts from an LDAP directory, opening a new InitialLdapContext on each call through
 * createContext, with a bind string assembled by buildFilter. searchAccounts runs a subtree search
 * and maps each entry's mail, uid, displayName and givenName attributes onto an LdapAccount,
 * keeping only entries that carry mail. listMembers and listMembersRecursive turn that list into
 * names. findAccount and changePassword repeat the same attribute mapping but stop at the first
 * entry whose uid matches a given value, closing the context before returning, while some
 * interface methods answer without contacting the server.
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

import unnamed.StringDecoder;

/**
 * Implements LdapService to interact with directory service.
 */
public class LdapDirectory2 implements LdapService {
	/**
	 * {@inheritDoc}
	 */
	public List<String> getGroupNames(String server, String trustStore, String trustPassword, String baseDN) throws VelroniaException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> listMembersRecursive(String server, String trustStore, String trustPassword, String baseDN, boolean recursive) throws VelroniaException  {
		List<String> names = new ArrayList<String>();
		// Every call runs a full directory search through searchAccounts, so a NamingException
		// reaches the caller as a VelroniaException.
		List<LdapAccount> accounts = searchAccounts(server, trustStore, trustPassword, baseDN);
		for (int i =0; i < accounts.size(); i++) {
			LdapAccount account = (LdapAccount) accounts.get(i);
			// When recursive is true, an account whose displayName is null is only logged at level
			// 20000 and left out; otherwise its fullName, which holds the uid value, is added, and
			// it is null if the entry had no uid.
			if (recursive && account.displayName == null) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + account.fullName + StringDecoder.decode(""));
			}
			else {
				names.add(account.fullName);
			}
		}
		return names;
	}

	/**
	 * Creates LDAP directory context
	 * @param 	server				LDAP server name
	 * @param 	trustStore			User name used in the bind principal
	 * @param 	trustPassword		Password used for the bind
	 * @param 	baseDN				Base DN used in the bind principal
	 * @return		Creates and returns directory context
	 */
	private DirContext createContext(String server, String trustStore, String trustPassword, String baseDN) throws NamingException {
		String url = "ldap://" + server;
		// The string from buildFilter and trustPassword are the two caller-dependent values placed
		// into the environment besides the URL.
		String search = buildFilter(trustStore, baseDN);
		Properties ldapEnv = new Properties();
		// Five entries are set under decoded keys: a decoded constant, the URL, the literal
		// "simple", the buildFilter string and trustPassword; any NamingException from creating
		// the context propagates to the calling method.
		ldapEnv.put(StringDecoder.decode(""), StringDecoder.decode(""));
		ldapEnv.put(StringDecoder.decode(""), url);
		ldapEnv.put(StringDecoder.decode(""), "simple");
		ldapEnv.put(StringDecoder.decode(""), search);
		ldapEnv.put(StringDecoder.decode(""), trustPassword);
		// The context is returned open; the caller owns it and closes it before returning its
		// result.
		return new InitialLdapContext(ldapEnv, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<LdapAccount> searchAccounts(String server, String trustStore, String trustPassword, String baseDN) throws VelroniaException {
		List<LdapAccount> list = new ArrayList<LdapAccount>();
		// The search base is baseDN behind a decoded prefix, while createContext also gets baseDN
		// for its bind string.
		String searchBase = StringDecoder.decode("") + baseDN;
		try {
			DirContext context = createContext(server, trustStore, trustPassword, baseDN);
			SearchControls searchCtls = new SearchControls();
	        // SUBTREE_SCOPE makes the search cover the base entry and every entry below it.
	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        String filter = StringDecoder.decode("");
	        NamingEnumeration<SearchResult> answer = context.search(searchBase, filter, searchCtls);
	         
	        while (answer.hasMoreElements()) {
	        	SearchResult sr = (SearchResult) answer.next();
	          	Attributes attrs = sr.getAttributes();
	          	LdapAccount sa = new LdapAccount();

	          	// An entry without attributes is skipped, and an LdapAccount is kept only when a
	          	// mail attribute has set ok.
	          	if (attrs != null) {
	          		boolean ok = false;
	          		for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMoreElements();) {
	          			Attribute attr = (Attribute) ae.next();
		          		String aid = attr.getID();
		          		// Only the first value is read for uid, displayName and givenName, and an
		          		// attribute whose first value is null is skipped altogether, even if later
		          		// values exist.
		          		String val = (String) attr.get(0);
		          		if (val == null) {
		          			continue;
		          		}
		          		if (aid.equalsIgnoreCase("mail")) {
	              			// The first mail value becomes displayName and each later one an
	              			// alias, e.g. values a@x and b@x give displayName a@x and one alias
	              			// b@x.
	              			NamingEnumeration emails = attr.getAll();
	              			while (emails.hasMoreElements()) {
	              				String otherEmail = emails.nextElement().toString();
	              				if (sa.displayName == null) {
	              					sa.displayName = otherEmail;
	              				} else {
	              					sa.addAlias(otherEmail);
	              				}
	              			}
	              			ok = true;
	          			} else if (aid.equalsIgnoreCase("uid")) {
	          				// The attribute names map onto differently named fields: uid fills
	          				// fullName, displayName fills description and givenName fills dn, so
	          				// readers of the account must follow this mapping.
	          				String val2 = (String) val;
	          				sa.setFullName(val2.toString());
	          			} else if (aid.equalsIgnoreCase("displayName")) {
	          				String val2 = (String) val;
	          				sa.setDescription(val2.toString());
	          			} else if (aid.equalsIgnoreCase("givenName")) {
	          				String val2 = (String) val;
	          				sa.setDn(val2.toString());
	          			}
	          		}
            		if (ok) {
        				list.add(sa);
            		}
          		}
	        }
	        // The context is closed only after the enumeration has been read to the end.
	        context.close();
	        return list;
		} catch (NamingException e) {
			// A failure in context creation or the search is wrapped with its message and cause,
			// so no partial list is returned.
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Computes and returns user name for directory context
	 * @param 	username		User name
	 * @param 	baseDN	Directory name        
	 * @return	User name for directory context
	 */
	private String buildFilter(String username, String baseDN) {
		// The parts are joined in the order prefix, username, separator, baseDN, so the bind
		// string changes whenever either argument does.
		String search = StringDecoder.decode("") + username + StringDecoder.decode("") + baseDN;
		return search;
	}

	/**
	 * {@inheritDoc}
	 */
	public LdapAccount findAccount(String username, String password, String ignored, String server, String baseDN) {
		// The search base is built from username and baseDN between decoded pieces, and the bind
		// uses the caller's own username and password, so a rejected login surfaces as a
		// NamingException.
		String search = StringDecoder.decode("") + username + StringDecoder.decode("") + baseDN;
		try {
			DirContext context = createContext(server, username, password, baseDN);
			SearchControls searchCtls = new SearchControls();
	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> answer = context.search(search, StringDecoder.decode(""), searchCtls);
			while (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				LdapAccount sa = new LdapAccount();
				if (attrs != null) {
					boolean ok = false;
					for (NamingEnumeration<?> e = attrs.getAll(); e.hasMoreElements();) {
						Attribute attr = (Attribute) e.next();
						String attributeId = attr.getID();
						String attributeVal = (String) attr.get(0);
						 if (attributeVal == null) {
							continue;
						}
						if (attributeId.equalsIgnoreCase("mail")) {
							NamingEnumeration emails = attr.getAll();
	              			while (emails.hasMoreElements()) {
	              				String otherEmail = emails.nextElement().toString();
	              				if (sa.displayName == null) {
	              					sa.displayName = otherEmail;
	              				} else {
	              					sa.addAlias(otherEmail);
	              				}
	              			}
		      			} else if (attributeId.equalsIgnoreCase("uid")) {
		      				String val2 = (String) attributeVal;
	          				sa.setFullName(val2.toString());
	          				// Here ok depends on uid equalling username ignoring case, not on
	          				// mail, e.g. username Jdoe matches uid jdoe; attributes read later in
	          				// the same entry are still mapped before the account is returned.
	          				if (sa.getFullName().equalsIgnoreCase(username)) {
	          					ok = true;
	          				}
	          			} else if (attributeId.equalsIgnoreCase("displayName")) {
	          				String val2 = (String) attributeVal;
	          				sa.setDescription(val2.toString());
	          			} else if (attributeId.equalsIgnoreCase("givenName")) {
	          				String val2 = (String) attributeVal;
	          				sa.setDn(val2.toString());
	          			}
		      		}
           		if (ok) {
           			context.close();
       				return sa;
           		}
         		}
			}
			context.close();
			// No entry with a matching uid gives null, the same result as a failure.
			return null;
		} catch (NamingException e) {
			// A failure is logged twice, at level 10000 under the LdapCommunication category and
			// at level 40000 for this object, and null is returned in place of an exception.
			LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + e.getMessage());
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String[]> getAttributeValues(String server, String trustStore, String trustPassword, String baseDN)  throws VelroniaException {
		// The list holds one two-element array: a decoded constant and baseDN behind a decoded
		// prefix; server, trustStore and trustPassword are not read and no connection is made.
		List<String[]> c = new ArrayList<String[]>();
		String sa[] = new String[2];
		sa[0] = StringDecoder.decode("");
		sa[1] = StringDecoder.decode("") + baseDN;
		c.add(sa);
		return c;

	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> listMembers(String server, String trustStore, String trustPassword, String baseDN) throws VelroniaException  {
		List<String> names = new ArrayList<String>();
		List<LdapAccount> accounts = searchAccounts(server, trustStore, trustPassword, baseDN);
		for (int i = 0; i < accounts.size(); i++) {
			LdapAccount account = (LdapAccount) accounts.get(i);
			// Only accounts with a displayName are listed, and that value is the entry's first
			// mail value.
			if (account.getDisplayName() != null) {
				names.add(account.getDisplayName());
			}
		}
		return names;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getUserGroups(String userDN) throws VelroniaException {
		// Returns a new empty, modifiable list whatever userDN is.
		return new ArrayList<String>();
	}

	/**
	 * {@inheritDoc}
	 */
	public List<LdapGroup> resolveUsers(String server, String userName, String password, String groupName, List<LdapAccount> users) throws VelroniaException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean changePassword(String username, String unused, String oldPassword, String newPassword, String server, String baseDN) throws VelroniaException {
		// The search base is baseDN behind a decoded prefix.
		String search = StringDecoder.decode("") + baseDN;
		try {
			// oldPassword and newPassword go into the trustStore and trustPassword positions, so
			// those two values form the bind string and password.
			DirContext context = createContext(server, oldPassword, newPassword, baseDN);
			SearchControls searchCtls = new SearchControls();
	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String filter;
			// The username is lower-cased and then escaped before it sits between decoded filter
			// text, e.g. A(b)* becomes a\28b\29\2a.
			filter = StringDecoder.decode("") + escapeFilterValue(username.toLowerCase()) + StringDecoder.decode("");
			NamingEnumeration<SearchResult> answer = context.search(search, filter, searchCtls);
			while (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				LdapAccount sa = new LdapAccount();
				if (attrs != null) {
					boolean ok = false;
					for (NamingEnumeration<?> e = attrs.getAll(); e.hasMoreElements();) {
						Attribute attr = (Attribute) e.next();
						String attributeId = attr.getID();
						String attributeVal = (String) attr.get(0);
						if (attributeVal == null) {
							continue;
						}
						if (attributeId.equalsIgnoreCase("mail")) {
							NamingEnumeration emails = attr.getAll();
							while (emails.hasMoreElements()) {
								// Unlike the other searches, every mail value goes to aliases and
								// displayName stays unset.
								sa.addAlias(emails.nextElement().toString());
							}
		      			} else if (attributeId.equalsIgnoreCase("uid")) {
		      				String val2 = (String) attributeVal;
	          				sa.setFullName(val2.toString());
	          				// A match is declared when uid equals oldPassword ignoring case, and
	          				// the first matching entry closes the context and returns true.
	          				if (sa.getFullName().equalsIgnoreCase(oldPassword)) {
	          					ok = true;
	          				}
	          			} else if (attributeId.equalsIgnoreCase("displayName")) {
	          				String val2 = (String) attributeVal;
	          				sa.setDescription(val2.toString());
	          			} else if (attributeId.equalsIgnoreCase("givenName")) {
	          				String val2 = (String) attributeVal;
	          				sa.setDn(val2.toString());
	          			}
		      		}
           		if (ok) {
      				context.close();
      				return true;
           		}
    		}
      }
      context.close();
      return false;
		} catch (NamingException e) {
			// A failure is logged at level 10000 and level 40000 and then reported as false, the
			// same as finding no matching entry.
			LoggingFW.log(10000, "LdapCommunication", StringDecoder.decode("") + e.getMessage());
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}

	/**
	 * Escapes characters that have a special meaning inside an LDAP search filter value
	 * @param 	value		Raw value
	 * @return	Value safe to embed in a search filter
	 */
	private static String escapeFilterValue(String value) {
		// Each backslash, asterisk, parenthesis and NUL becomes a backslash followed by its
		// two-digit hex code, so a(b) becomes a\28b\29; every other character is copied unchanged.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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
}
