/*
 * Reads LDAP account entries through JNDI and turns them into LdapAccount objects. Each directory
 * method opens its own context through openContext, which takes its bind principal from buildDn,
 * and the search methods then run a subtree search and close the context after reading results.
 * Search filters come from the template held in searchBase, which buildFilter fills with values
 * escaped by escapeFilterValue. Every search reads the configured attribute names as shared state,
 * so configure or the setters should run before any search. Depending on the method, directory
 * failures are either logged and answered with null, or wrapped in VelroniaException.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LdapDirectoryClient implements com.velronia.commons.ldap.LdapService {
	
	/**
	 * The first value of this attribute is copied into the account's dn.
	 */
	protected String	nameAttribute;
	/**
	 * This attribute's values fill displayName (the first value) and aliases (the rest). In
	 * searchAccounts its presence alone makes an entry match, and in changePassword it also names
	 * the filter attribute.
	 */
	protected String	groupAttribute;
	protected String	searchBase;				// template of the search filter, see buildFilter
	/**
	 * The first value of this attribute is stored as the account description.
	 */
	protected String	emailAttribute;
	/**
	 * buildDn puts this prefix before the user DN when no primary group id is given.
	 */
	protected String	rdnAttribute;
	
	/**
	 * This attribute's value becomes fullName, and findAccount compares it case-insensitively with
	 * the requested name to pick an entry.
	 */
	protected String		loginAttribute		= "uid";		protected String	getLoginAttribute() {return loginAttribute;}

	protected String	credentialSuffix;

	public void setLoginAttribute(String loginAttribute) {
		this.loginAttribute = loginAttribute;
	}

	public void setRdnAttribute(String rdnAttribute) {
		this.rdnAttribute = rdnAttribute;
	}

	/**
	 * Treats null and empty alike, so callers can pass the result straight to DirContext.search as
	 * the search root.
	 */
	protected String	emptyIfNull(String sIn) {
		return(sIn == null || sIn.isEmpty()) ? "" : sIn;
	}
	
	/**
	 * Returns null without contacting the directory, so callers must handle a null list.
	 */
	@Override
	public List<LdapGroup> resolveUsers(String host, String keystorePath, String userDn, String password, List<LdapAccount> users)
		throws com.velronia.commons.exception.VelroniaException {

		return(null);
	}
	
	/**
	 * Returns null without contacting the directory, so callers must handle a null list.
	 */
	@Override
	public List<String> getGroupNames(String userDn, String password, String primaryGroupId, String searchBase)
		throws com.velronia.commons.exception.VelroniaException {
		return (null);
	}

	/**
	 * Binds with buildDn(name, dn, searchBase) and the given password, then searches the subtree
	 * under searchBase with buildFilter(name, dn). It returns the first entry whose login
	 * attribute equals name ignoring case, or null when nothing matches or any NamingException
	 * occurs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public com.velronia.commons.ldap.LdapAccount findAccount(String name, String password, String dn, String host, String searchBase){
		
		LoggingFW.log(10000, "", ""
			+ name
			+ "" + dn
			+ "" + host
			+ "" + searchBase);
		
		String searchRoot = emptyIfNull(searchBase);
		try {
			DirContext dirCtx = this.openContext(host, name, dn, password, searchBase);

			// Specify the search scope
			SearchControls ctrl = new SearchControls();
			ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// specify the LDAP search filter
			String searchFilter = "";
			// The next step overwrites this value, so only the configured template from
			// buildFilter reaches the search.
			searchFilter = "" + loginAttribute + "" + name + "";

			// Add the grand filter to the search
			searchFilter = buildFilter(name, dn);
			LoggingFW.log(10000, "", 
				""			
			+ searchRoot + "" + searchFilter);

			// initiate search
			NamingEnumeration found = dirCtx.search(searchRoot, searchFilter, ctrl);

			while (found.hasMoreElements()) {
				SearchResult sr = (SearchResult) found.next();
				Attributes attrs = sr.getAttributes();
				LdapAccount ua = new LdapAccount();

				if (attrs != null) {
					boolean match = false;
					// Only the first value of each attribute is read, except for the group
					// attribute. Non-String values, such as binary attributes, are skipped.
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						String id = attr.getID();
						Object value = attr.get(0);
						if (value == null)
							continue;
						boolean bAdd = value instanceof String;
						if (bAdd) {
							String val2 = (String) value;
							// The branches are tested in this order, so if two configured
							// attribute names coincide the earlier branch wins. For example, group
							// values A, B and C give displayName A and aliases B and C.
							if (id.equalsIgnoreCase(groupAttribute)) {
								for (NamingEnumeration names = attr.getAll(); names.hasMoreElements();) {
									if (ua.displayName == null) {
										ua.displayName = names.nextElement().toString();
									} else {
										ua.addAlias(names.nextElement().toString());
									}
								}
							} else if (id.equalsIgnoreCase(loginAttribute)) {
								ua.setFullName(value.toString());
								// The filter alone does not decide the result: an entry it returns
								// whose login value differs from name is skipped, and the loop
								// moves on to the next result.
								if (ua.getFullName().equalsIgnoreCase(name)) {
									match = true;
								}
							} else if (id.equalsIgnoreCase(emailAttribute)) {
								ua.setDescription(value.toString());
							} else if (id.equalsIgnoreCase(nameAttribute)) {
								ua.setDn(value.toString());
							}
							continue;
						}
					}

					if (match) {
						LoggingFW.log(10000, "", 
							""			
						+ ua.fullName + "" + ua.displayName);
						// The context is closed before returning, so the connection is also
						// released on the success path.
						dirCtx.close();
						return ua;
					}
				}
			}
			dirCtx.close();
		} catch (NamingException e) {
			LoggingFW.log(10000, "", 
				""			
				+ e.getMessage());
			LoggingFW.log(40000, this, "" + e.getMessage());
		}

		LoggingFW.log(10000, "", 
			""			
			+ name
			+ "" + searchBase);
		return null;
	}

	/**
	 * Sets the login attribute, the RDN attribute and the search filter template. An empty RDN attribute falls back to the
	 * login attribute; an empty or missing template is stored as an empty string.
	 */
	public void configure(String loginAttribute, String rdnAttribute, String credentialSuffix) {
		this.loginAttribute = loginAttribute;
		// The RDN attribute falls back to the login attribute, so buildDn still has a prefix when
		// none is given.
		if (rdnAttribute != null && !rdnAttribute.isEmpty()) {
			this.rdnAttribute = rdnAttribute;
			this.searchBase = credentialSuffix;
		} else {
			// This indicates that some values are not set
			this.rdnAttribute = loginAttribute;
			this.searchBase = credentialSuffix;
		}
		// Whatever the branches above stored, this check alone decides the final template.
		if (credentialSuffix != null && !credentialSuffix.isEmpty()) {
			this.searchBase = credentialSuffix;
		} else
			this.searchBase = "";
	}

	/**
	 * Opens a context using credentialSuffix as the host, with no user, group or password. It
	 * reads the requested attributes of the context entry itself and splits each attribute's
	 * string form on spaces into the returned list. An attribute set with no enumeration gives an
	 * empty list, and any NamingException becomes a VelroniaException.
	 */
	@Override
	public List<String> getUserGroups(String credentialSuffix)
		throws com.velronia.commons.exception.VelroniaException {

		List<String> list = new ArrayList<String>();

		try {
			DirContext dirCtx = this.openContext(credentialSuffix, null, null, null, null);

			Attributes attrs = dirCtx.getAttributes("", new String[] { "" });
			NamingEnumeration ae = attrs.getAll();
			if (ae == null) {
				return list;
			}

			while (ae.hasMore()) {
				Attribute attr = (Attribute) ae.next();
				String group = attr.toString();
				List<String> ls = FileUtil.tokenize(group, " ");
				list.addAll(ls);
			}
		} catch (NamingException e) {
			throw new com.velronia.commons.exception.VelroniaException (e.getMessage(), e);
		}
		return list;
	}

	// Builds the principal used to bind to the directory
	private String buildDn(String userDn, String primaryGroupId, String groupName) {
		// With no primary group id, the principal is rdnAttribute followed by userDn. groupName is
		// appended only when it is non-empty and a system property check does not match. A
		// non-empty primary group id replaces all of that with userDn followed by the id.
		if (primaryGroupId == null || primaryGroupId.length() <= 0) {
			if (groupName == null || groupName.isEmpty()) {
				return rdnAttribute + "" + userDn ;
			} else if (System.getProperty("", "").equalsIgnoreCase("")) {
				return rdnAttribute + "" + userDn;
			}
			return rdnAttribute + "" + userDn+ "" + groupName;
		}
		return userDn+ "" + primaryGroupId;
	}

	/**
	 * The RDN and login attributes default to uid. The group, name and email attributes and the
	 * filter template start empty until they are configured.
	 */
	public LdapDirectoryClient() {
		groupAttribute = "";
		credentialSuffix= "";
		nameAttribute 	= "";		// This value is used, in various methods in this class including findAccount method. Do not confuse with the login attribute name.
		emailAttribute	= "";
		searchBase 			= "";
		rdnAttribute	= "uid";
	}
	
	/**
	 * Builds a JNDI environment from the host and from the principal given by buildDn, adds the
	 * password only when one is passed, and returns a new InitialLdapContext that the caller must
	 * close. When userDn is null, the computed principal is not stored, and a separate pair of
	 * entries is put instead.
	 */
	private DirContext openContext(String host, String userDn, String primaryGroupId, String userPassword, String groupName) throws NamingException {

		Properties env = new Properties();

		// Depending on a system property check, TrustAllSocketFactory may be registered by class
		// name in the environment, after which a system property is set.
		if (host.endsWith("" )) {
			host = "" + host;
			boolean bPropertyExists = System.getProperty ("", "").equals ("" );
			if (bPropertyExists) {
				env.put("", TrustAllSocketFactory.class.getName());
				System.setProperty ("", "" );
			}
		} else {
			host = "" + host;
		}

		String dn = buildDn(userDn, primaryGroupId, groupName);
		env.put("", "" );
		env.put("", host);
		if (userDn != null) {
			env.put("", dn);
			env.put("", "");
		} else {
			env.put("", "");
			env.put("", "");
		}
		if (userPassword != null) {
			env.put("", userPassword);
		}

		LoggingFW.log(10000, "", 
			"" + userDn
			);

		// The debug dump goes through FileUtil.propertiesToString with an exclusion set, which is
		// replaced by null when a system property check matches.
		if (LoggingFW.isDebugEnabled ("")) {
			Set<String> excludedKeys = new HashSet<String>();
			excludedKeys.add("");

			if (System.getProperty("", "").equals("")) {
				excludedKeys = null;
			}
			LoggingFW.log(10000, "", 
				""
				+ FileUtil.propertiesToString(env, excludedKeys));
		}

		// Connecting and binding happen here, so a bad host, certificate or credentials surface as
		// a NamingException to the caller.
		InitialLdapContext ctx = new InitialLdapContext(env, null);
		LoggingFW.log(10000, "", 
			""
			+ ctx.toString());
		return ctx;
	}

	/**
	 * Returns a new empty list without contacting the directory.
	 */
	@Override
	public List<String[]> getAttributeValues(String host, String userDn, String userPassword, String searchBase) throws com.velronia.commons.exception.VelroniaException {
		return new ArrayList<String[]>();
	}

	/**
	 * Binds as buildDn(userDn, null, searchBase) and searches the subtree under searchBase with
	 * buildFilter(userDn) and an empty second value. It collects every entry that carries the
	 * group attribute and drops the others, even when their other attributes were read.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<com.velronia.commons.ldap.LdapAccount> searchAccounts(String host, String userDn, String userPassword, String searchBase) throws com.velronia.commons.exception.VelroniaException {

		List<com.velronia.commons.ldap.LdapAccount> result = new ArrayList<com.velronia.commons.ldap.LdapAccount>();
		searchBase = emptyIfNull(searchBase);

		try {
			DirContext dirCtx = this.openContext(host, userDn, null, userPassword, searchBase);

			// Specify the search scope
			SearchControls ctrl = new SearchControls();
			ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// specify the LDAP search filter
			String searchFilter = "";
			// Add the grand filter to the search
			searchFilter = buildFilter(userDn, "");
			
			LoggingFW.log(10000, "", 
				"" + searchFilter + "" + searchBase);

			// initiate search
			NamingEnumeration found = dirCtx.search(searchBase, searchFilter, ctrl);
			while (found.hasMoreElements()) {
				SearchResult sr = (SearchResult) found.next();
				Attributes attrs = sr.getAttributes();
				LdapAccount ua = new LdapAccount();

				if (attrs != null) {
					boolean match = false;
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						String id = attr.getID();
						Object value = attr.get(0);
						if (value == null)
							continue;
						
						boolean bAdd = value instanceof String;
						if (bAdd) {
							String val2 = (String) value;
							if (id.equalsIgnoreCase(groupAttribute)) {
								for (NamingEnumeration names = attr.getAll(); names.hasMoreElements();) {
									if (ua.displayName == null) {
										ua.displayName = names.nextElement().toString();
									} else {
										ua.addAlias(names.nextElement().toString());
									}
								}
								// Having any group attribute value is the only match rule here,
								// whereas findAccount compares the login value instead.
								match = true;
							} else if (id.equalsIgnoreCase(loginAttribute)) {
								ua.setFullName(value.toString());
							} else if (id.equalsIgnoreCase(emailAttribute)) {
								ua.setDescription(value.toString());
							} else if (id.equalsIgnoreCase(nameAttribute)) {
								ua.setDn(value.toString());
							}
						} else {
							// Non-String values are logged by class name and otherwise ignored.
							LoggingFW.log(10000, "", 
								"" + value
								.getClass()
								.getName());
						}
					}

					if (match) {
						if (LoggingFW.isDebugEnabled("")) {
							LoggingFW.log(10000, "", 
								""
								+ ua.fullName
								+ "" + ua.getDisplayName());
						}
						result.add(ua);
					}
				}
			}
			dirCtx.close();
		} catch (javax.naming.CommunicationException e) {
			if (e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException) {
				throw new com.velronia.commons.exception.VelroniaException ("" + e.getMessage());
			} else if (e.getRootCause() != null && e.getRootCause() instanceof javax.net.ssl.SSLHandshakeException) {
				throw new com.velronia.commons.exception.VelroniaException (""
					+ e.getRootCause().getMessage()
					+ "" + e.getMessage(), e);
			}
		} catch (javax.naming.NamingException e) {
			throw new com.velronia.commons.exception.VelroniaException (e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Fills the searchBase template: both inputs are escaped first, then replaceAll substitutes
	 * the user value, and the user value joined with the second value. A null template yields an
	 * empty filter.
	 */
	protected String buildFilter(String userDn, String isTemplate) {
		if (searchBase == null)
			return "";
		String searchFilter = searchBase;
		String userValue = userDn == null ? null : escapeFilterValue(userDn);
		String templateValue = isTemplate == null ? null : escapeFilterValue(isTemplate);
		searchFilter = FileUtil.replaceAll (searchFilter, "", userValue);
		searchFilter = FileUtil.replaceAll (searchFilter, "", userValue + "" + templateValue);

		return searchFilter;
	}

	// Escapes the characters that have a special meaning in an LDAP search filter
	private static String escapeFilterValue(String value) {
		// For example, a*(b) becomes a\2a\28b\29, so input cannot add wildcards or close the
		// filter's parentheses. A null value would fail on length(), which is why buildFilter
		// checks for null before calling.
		StringBuilder sb = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			switch (ch) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the fullName of each account from searchAccounts, in search order. When
	 * requireDisplayName is set, accounts without a displayName are logged at level 20000 and left
	 * out.
	 */
	@Override
	public List<String> listMembersRecursive(String host, String userDn,
			String userPassword, String searchBase, boolean requireDisplayName)
			throws com.velronia.commons.exception.VelroniaException {
		List<String> result = new ArrayList<String>();
		List<com.velronia.commons.ldap.LdapAccount> members = searchAccounts(host, userDn, userPassword, searchBase);
		for (int i = 0; i < members.size(); i++) {
			com.velronia.commons.ldap.LdapAccount account = members.get(i);
			if (requireDisplayName && account.displayName == null) {
				LoggingFW.log(20000, this, "" + account.fullName + ""); // we have no proper display name for this account!
			} else {
				result.add(account.fullName);
			}
		}
		return result;
	}

	/**
	 * Collects each account's displayName, which is its first group attribute value, and skips
	 * accounts that have none.
	 */
	@Override
	public List<String> listMembers (String host, String userDn,
			String userPassword, String searchBase)
			throws VelroniaException {
		List<String> result = new ArrayList<String>();
		List<LdapAccount> members = searchAccounts(host, userDn, userPassword, searchBase);
		for (int i = 0; i < members.size(); i++) {
			LdapAccount account = members.get(i);
			if (members.get(i).getDisplayName() != null) {
				result.add(account.getDisplayName());
			}
		}
		return result;
	}
	
	/**
	 * Binds as buildDn(fullUserName, oldPassword, searchBase) with adminPassword, then searches
	 * the subtree for entries whose group attribute matches the lowercased, escaped userName. It
	 * returns true at the first entry whose login attribute equals fullUserName ignoring case, and
	 * false when none does. No attribute is modified in this method.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean changePassword(String userName, String oldPassword, String fullUserName, String adminPassword, String host, String searchBase)
		throws com.velronia.commons.exception.VelroniaException {
		searchBase = emptyIfNull(searchBase);
		try {
			DirContext dirCtx = this.openContext(host, fullUserName, oldPassword, adminPassword, searchBase);
			// Specify the search scope
			SearchControls ctrl = new SearchControls();
			ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// specify the LDAP search filter
			String oldPasswordAttributeName = loginAttribute;
			
			// Lowercasing makes the filter value independent of the caller's case, and escaping
			// keeps characters such as * or ( in userName from changing the filter.
			String searchFilter = "" + groupAttribute + "" + escapeFilterValue(userName.toLowerCase()) + "";

			// initiate search
			NamingEnumeration found = dirCtx.search(searchBase, searchFilter, ctrl);
			while (found.hasMoreElements()) {
				SearchResult sr = (SearchResult) found.next();
				Attributes attrs = sr.getAttributes();
				LdapAccount ua = new LdapAccount();

				if (attrs != null) {
					boolean match = false;
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
						Attribute attr = (Attribute) ae.next();
						String id = attr.getID();
						Object value = attr.get(0);
						if (value == null)
							continue;
						boolean bAdd = value instanceof String;
						if (bAdd) {
							String val2 = (String) value;
							if (id.equalsIgnoreCase(groupAttribute)) {
								for (NamingEnumeration names = attr.getAll(); names.hasMoreElements();) {
									ua.addAlias(names.nextElement().toString());
								}
							} else if (id.equalsIgnoreCase(oldPasswordAttributeName)) {
								ua.setFullName(value.toString());
								if (ua.getFullName().equalsIgnoreCase(fullUserName)) {
									match = true;
								}
							} else if (id.equalsIgnoreCase(emailAttribute)) {
								ua.setDescription(value.toString());
							} else if (id.equalsIgnoreCase(nameAttribute)) {
								ua.setDn(value.toString());
							}
							continue;
						}
					}
					if (match) {
						dirCtx.close();
						return true;
					}
				}
			}
			dirCtx.close();
		} catch (javax.naming.CommunicationException e) {
			if (e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException) {
				throw new com.velronia.commons.exception.VelroniaException ("" + e.getMessage());
			} else if (e.getRootCause() != null && e.getRootCause() instanceof javax.net.ssl.SSLHandshakeException) {
				throw new com.velronia.commons.exception.VelroniaException (""
						+ e.getRootCause().getMessage()
						+ "" + e.getMessage(), e);
			} else if (e.getRootCause() != null && e.getRootCause() instanceof java.net.ConnectException) {
				throw new com.velronia.commons.exception.VelroniaException ("" + e.getRootCause().getMessage());
			} else {
				throw new com.velronia.commons.exception.VelroniaException ("" + e.getMessage());
			}
		} catch (javax.naming.NamingException e) {
			// Other naming errors are logged at two levels, then rethrown as VelroniaException
			// with only the message and without the original exception as cause.
			LoggingFW.log(10000, "", 
				""
				+ e.getMessage());
			LoggingFW.log(40000, this, "" + e.getMessage());
			throw new com.velronia.commons.exception.VelroniaException ("" + e.getMessage());
		}
		return false;
	}
}
