/*
 * Reads user entries from an LDAP server over JNDI and answers the LdapClient queries. Each method
 * that queries the server opens its own context through openContext, which binds with simple
 * authentication as the DN that buildDn makes from a user id and the domain. It then runs a
 * subtree search and copies the mail, uid, displayName and givenName attributes of each hit onto
 * an LdapUser. findEntry and authenticate stop at the first entry whose uid matches and log naming
 * failures instead of throwing, while searchEntries collects the entries that carry mail and wraps
 * failures in VelroniaException; lookupNames and lookupValues filter its result. No state is kept
 * between calls.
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

/**
 * This class is used to read LDAP entries for an LDAP server.
 * 
 */
public class LdapDirectoryClient2 implements LdapClient {

	// ---------------------------------------------------------------------------------------------------
	public LdapDirectoryClient2() {
	}

	// ---------------------------------------------------------------------------------------------------
	/**
	 * 
	 * @param path       uid of the entry to find; also used as the bind user
	 * @param password   The bind password
	 * @param userid     Not used; replaced by the search base
	 * @param host       Name / IP Address of the LDAP server
	 * @param domainName Name of the domain used to build the DNs
	 */
	@Override
	public LdapUser findEntry(String path, String password, String userid, String host, String domainName) {

		// Build the DN for the user and search his / her entry
		String dn = new StringBuilder(StringDecoder.xorDecode("")).append(Rdn.escapeValue(path)).append(StringDecoder.xorDecode("")).append(domainName).toString();
		// The DN built above is both the search base and the target entry: the uid is escaped with
		// Rdn.escapeValue, so a comma or plus sign in it cannot change the DN structure, and the
		// subtree search starts at that user's own entry.
		try {

			// The bind uses the same uid and password that are being looked up, so the lookup only
			// works when the server accepts these credentials; a rejected bind throws
			// NamingException and ends in the catch block, which returns null.
			DirContext dirContext = openContext(host, path, password, domainName);

			SearchControls searchCtrl = new SearchControls();
			searchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String obj = StringDecoder.xorDecode("");
			// The enumeration is raw, so each element is cast to SearchResult.
			NamingEnumeration userSearchResult = dirContext.search(dn, obj, searchCtrl);
			while (userSearchResult.hasMoreElements()) {
				SearchResult sr = (SearchResult) userSearchResult.next();

				Attributes attributes = sr.getAttributes();
				LdapUser user = new LdapUser();
				if (attributes != null) {
					boolean match = false;

					NamingEnumeration iter1;
					for (iter1 = attributes.getAll(); iter1.hasMoreElements();) {
						Attribute attrib = (Attribute) iter1.next();
						String id = attrib.getID();
						// Only the first value of each attribute is read and cast to String; an
						// attribute whose first value is null is skipped entirely.
						String value = (String) attrib.get(0);
						if (value == null)
							;
						else if (id.equalsIgnoreCase("mail")) {
							// Every mail value is walked: the first becomes user.mail and the rest
							// go into the mail set, so values "a" then "b" give mail = "a" and a
							// set holding only "b".
							for (NamingEnumeration iter = attrib.getAll(); iter.hasMoreElements();) {
								Object value2 = iter.nextElement();
								String email = value2.toString();
								if (user.mail == null)
									user.mail = email;
								else
									user.addMail(email);
							}
						} else if (id.equalsIgnoreCase("uid")) {
							user.setUid(value.toString());
							// The uid is compared case-insensitively with path, so "JDoe" matches
							// "jdoe".
							if (user.getUid().equalsIgnoreCase(path))
								match = true;
						} else if (id.equalsIgnoreCase("displayName")) {
							user.setDisplayName(value.toString());
						} else if (id.equalsIgnoreCase("givenName")) {
							user.setGivenName(value.toString());
						}
					}

					// Entries without a matching uid are dropped and the search moves on; the
					// context is closed before the first match is returned.
					if (match) {
						dirContext.close();
						return user;
					}

				}
			}

			// Reached when no entry in the result had a matching uid.
			dirContext.close();
			return null;

		} catch (NamingException exception) {
			// The failure is logged twice, once under the "LdapCommunication" category and once
			// against this instance, and the caller then gets null, the same result as "not
			// found".
			LoggingFW.log(10000, "LdapCommunication", new StringBuilder(StringDecoder.xorDecode("")).append(exception.getMessage()).toString());
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(exception.getMessage()).toString());
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public boolean authenticate(String login, String searchBase, String userid, String password, String host, String domain) throws VelroniaException {
		// The searchBase argument is overwritten with a value built from domain alone, so whatever
		// the caller passes is ignored.
		searchBase = new StringBuilder(StringDecoder.xorDecode("")).append(domain).toString();

		// Build the DN for the user and search his / her entry
		try {

			// The bind is made as userid, not as login, so the search runs with that account's
			// rights and login only goes into the filter.
			DirContext dirContext = openContext(host, userid, password, domain);

			SearchControls searchCtrl = new SearchControls();
			searchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The login is lowercased and filter-escaped before it goes into the filter, so a "*"
			// or a parenthesis in it matches literally and does not act as a wildcard or as
			// grouping.
			String obj = new StringBuilder(StringDecoder.xorDecode("")).append(escapeFilterValue(login.toLowerCase())).append(StringDecoder.xorDecode("")).toString();
			NamingEnumeration userSearchResult = dirContext.search(searchBase, obj, searchCtrl);
			while (userSearchResult.hasMoreElements()) {
				SearchResult sr = (SearchResult) userSearchResult.next();

				Attributes attributes = sr.getAttributes();
				LdapUser user = new LdapUser();
				if (attributes != null) {
					boolean match = false;

					NamingEnumeration iter1;
					for (iter1 = attributes.getAll(); iter1.hasMoreElements();) {
						Attribute attrib = (Attribute) iter1.next();
						String id = attrib.getID();
						String value = (String) attrib.get(0);
						if (value == null)
							;
						else if (id.equalsIgnoreCase("mail")) {
							for (NamingEnumeration iter = attrib.getAll(); iter.hasMoreElements();) {
								Object value2 = iter.nextElement();
								// Unlike findEntry, every mail value goes into the set and
								// user.mail stays null; only the match flag from this user is
								// used.
								user.addMail(value2.toString());
							}
						} else if (id.equalsIgnoreCase("uid")) {
							user.setUid(value.toString());
							// A hit counts only when its uid equals userid case-insensitively;
							// login is not compared here.
							if (user.getUid().equalsIgnoreCase(userid))
								match = true;
						} else if (id.equalsIgnoreCase("displayName")) {
							user.setDisplayName(value.toString());
						} else if (id.equalsIgnoreCase("givenName")) {
							user.setGivenName(value.toString());
						}
					}

					if (match) {
						dirContext.close();
						return true;
					}
				}
			}

			dirContext.close();
			return false;
		} catch (NamingException exception) {
			LoggingFW.log(10000, "LdapCommunication", new StringBuilder(StringDecoder.xorDecode("")).append(exception.getMessage()).toString());
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(exception.getMessage()).toString());
		}
		// Naming errors, including a rejected bind, are logged and reported as false, even though
		// the method declares VelroniaException.
		return false;
	}

	// ---------------------------------------------------------------------------------------------------
	// Escapes the characters that have a meaning in an LDAP search filter
	private static String escapeFilterValue(String value) {
		// Each character with a meaning in a filter becomes a backslash plus its two-digit hex
		// code, so "a*(b)" becomes "a\2a\28b\29"; every other character is copied unchanged. A
		// null value throws NullPointerException at toCharArray.
		StringBuilder escaped = new StringBuilder();
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public List<String> lookupNames(String host, String userid, String password, String domain, boolean displayDeletedUsers) throws VelroniaException {

		// The uids come from searchEntries in search order; when displayDeletedUsers is true,
		// users whose primary mail is null are logged and left out instead of being added.
		List<String> indexes = new ArrayList<>();

		List<LdapUser> users = searchEntries(host, userid, password, domain);
		for (int i = 0; i < users.size(); i++) {
			LdapUser user = (LdapUser) users.get(i);
			if (displayDeletedUsers && user.mail == null) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.xorDecode("")).append(user.uid).append(StringDecoder.xorDecode("")).toString());
			} else {
				indexes.add(user.uid);
			}
		}

		return indexes;
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public List<LdapUser> searchEntries(String host, String userid, String password, String domain) throws VelroniaException {

		List<LdapUser> users = new ArrayList<>();

		// The search base is built from domain alone, and the filter below is fixed, so this
		// gathers every matching entry under the domain.
		String dn = new StringBuilder(StringDecoder.xorDecode("")).append(domain).toString();
		try {

			DirContext dirContext = openContext(host, userid, password, domain);

			SearchControls searchCtrl = new SearchControls();
			searchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String obj = StringDecoder.xorDecode("");
			NamingEnumeration userSearchResult = dirContext.search(dn, obj, searchCtrl);
			while (userSearchResult.hasMoreElements()) {
				SearchResult sr = (SearchResult) userSearchResult.next();

				Attributes attributes = sr.getAttributes();
				LdapUser user = new LdapUser();
				if (attributes != null) {
					boolean match = false;

					NamingEnumeration iter1;
					for (iter1 = attributes.getAll(); iter1.hasMoreElements();) {
						Attribute attrib = (Attribute) iter1.next();
						String id = attrib.getID();
						String value = (String) attrib.get(0);
						if (value == null)
							;
						else if (id.equalsIgnoreCase("mail")) {
							for (NamingEnumeration iter = attrib.getAll(); iter.hasMoreElements();) {
								Object value2 = iter.nextElement();
								String email = value2.toString();
								if (user.mail == null)
									user.mail = email;
								else
									user.addMail(email);
							}
							// An entry is kept only if it has a mail attribute with a non-null
							// first value; an entry with a uid but no mail is not added.
							match = true;
						} else if (id.equalsIgnoreCase("uid")) {
							user.setUid(value.toString());
						} else if (id.equalsIgnoreCase("displayName")) {
							user.setDisplayName(value.toString());
						} else if (id.equalsIgnoreCase("givenName")) {
							user.setGivenName(value.toString());
						}
					}

					if (match) {
						users.add(user);
					}

				}
			}

			dirContext.close();
			return users;

		} catch (NamingException exception) {
			// Unlike findEntry and authenticate, failures here reach the caller as
			// VelroniaException, with the NamingException kept as the cause.
			throw new VelroniaException(exception.getMessage(), exception);
		}
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public List<String[]> searchRows(String host, String userid, String password, String domain) throws VelroniaException {
		List<String[]> rows = new ArrayList<>();
		// No server call is made: the result is a single two-element row built from fixed text and
		// the domain.
		rows.add(new String[] { StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(domain).toString() });
		return rows;
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public List<LdapGroup> lookupWithFilter(String host, String userid, String password, String domain, List<LdapUser> allUsers) throws VelroniaException {
		// Returns null rather than an empty list, so callers have to check for null.
		return null;
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public List<String> lookupValues(String host, String userid, String password, String domain) throws VelroniaException {

		List<String> lstGroups = new ArrayList<>();

		List<LdapUser> users = searchEntries(host, userid, password, domain);

		for (int i = 0; i < users.size(); i++) {
			LdapUser user = (LdapUser) users.get(i);
			// Only users with a primary mail contribute, one address each; extra addresses in
			// their mail sets are not included.
			if (((LdapUser) users.get(i)).getMail() == null)
				;
			else
				lstGroups.add(user.getMail());
		}

		return lstGroups;
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public List<String> lookupGroups(String domain) throws VelroniaException {
		// Always an empty list; the domain is not used.
		return new ArrayList<>();
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public List<String> listValues(String host, String userid, String password, String domain) throws VelroniaException {
		// Returns null, as lookupWithFilter does.
		return null;
	}

	// ---------------------------------------------------------------------------------------------------
	private String buildDn(String userName, String domain) {
		// The user name is escaped as an RDN value and placed between fixed text and the domain;
		// findEntry builds the same form inline.
		String retValue = new StringBuilder(StringDecoder.xorDecode("")).append(Rdn.escapeValue(userName)).append(StringDecoder.xorDecode("")).append(domain).toString();
		return retValue;
	}

	// ---------------------------------------------------------------------------------------------------
	private DirContext openContext(String host, String userid, String password, String domain) throws NamingException {

		host = new StringBuilder("ldap://").append(host).toString();

		String dn = buildDn(userid, domain);

		// The five environment keys are held in params and paired by index with the values put
		// below: index 1 gets the URL, 2 the "simple" mechanism, 3 the bind DN and 4 the password.
		String params[] = { StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("") };
		Properties env = new Properties();
		env.put(params[0], StringDecoder.xorDecode(""));
		env.put(params[1], host);
		env.put(params[2], "simple");
		env.put(params[3], dn);
		env.put(params[4], password);

		// The connection and the bind happen when the context is built, so a wrong password or an
		// unreachable host throws NamingException here; the caller owns the returned context and
		// closes it.
		DirContext initial = new InitialLdapContext(env, null);
		return initial;
	}

}
