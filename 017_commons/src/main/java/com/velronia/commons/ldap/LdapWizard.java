package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * 
 * - It is a good idea to use UTF-8 to encode the values. "<br>
 * "If the environment property java.naming.security.authentication is set to
 * "simple", use of UTF-8 is recommended. If the environment property is set to
 * "none", UTF-8 is recommended but ignored. Otherwise," "if the value of this
 * property is not of type String, or if the property value is not specified,
 * then the best attempt is made to send the value in string form over the LDAP
 * Protocol, but this form is undefined and cannot be relied upon.", from
 * http://download
 * .oracle.com/javase/7/docs/api/javax/naming/directory/DirContext
 * .html#addAttributes(javax.naming.Name, javax.naming.directory.Attributes)
 * 
 */
public class LdapWizard implements LdapDirectory {


	private LdapHandler ldapHandler = new LdapHandler();

	private int ldapPort = 389;
	private String protocol = "ldap://";
	private String protocolSSL = "ldaps://";

	/**
	 * Binds to the directory as the given user and searches for the user's
	 * entry.
	 * 
	 * @return the attributes of the first matching entry, or null if none was
	 *         found
	 * @throws NamingException
	 */

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Attributes authenticateUser(String username, String password, String _domain, String host, String dn)
			throws NamingException {

		String ATTRIBUTE_FOR_USER = System.getProperty("account.name.field.for.ldap", "sAMAccountName");
		String OBJECT_CLASS_FIELD = System.getProperty("object.class.field.for.ldap", "user");
		String LDAP_SEARCH_FILTER = System.getProperty("ldap.search.filter.string");

		boolean useUserPrincipalName = false;

		String justUserName = username;
		if (JavaMailWrapper.isValidEmail(username)
				&& System.getProperty("allow.email.login.for.ldap", "true").equals("true")) {
			justUserName = JavaMailWrapper.extractUserName(username);
			ATTRIBUTE_FOR_USER = "mail"; // Since the user is trying to sign
											// using an email account, we are
											// replacing sAMAccountName with mail
			if (System.getProperty("use.userPrincipalName.for.searching.in.ad", "false").equals("true")) {
				ATTRIBUTE_FOR_USER = "userPrincipalName";
			}
			if (System.getProperty("use.userPrincipalName.for.login.in.ad", "false").equals("true")) {
				useUserPrincipalName = true;
			}

		}

		String[] returnedAtts = { "sn", "givenName", "displayName", "mail", "proxyaddresses", "memberOf" };

		// The following is the search string we will use to pull out the
		// user's entry from the directory.
		String searchFilter = "(&(objectClass=" + OBJECT_CLASS_FIELD + ")(" + ATTRIBUTE_FOR_USER + "="
				+ escapeFilterValue(username) + "))";

		if (LDAP_SEARCH_FILTER != null) {
			searchFilter = LDAP_SEARCH_FILTER;
		}

		/**
		 * Return only needed attributes. The idea is keep the number of
		 * attributes to minimum. Bring too many attributes will increase the
		 * network traffic as well as the time to fetch the data
		 */
		String ldapReturnedAttrFileName = System.getProperty("ldap.return.attr.file.name");
		if (ldapReturnedAttrFileName != null) {
			try {
				String retAttrData = TGlob.getFileContents(ldapReturnedAttrFileName);
				returnedAtts = TGlob.breakLines(retAttrData);
			} catch (IOException e) {
				LoggingFW.log(30000, this, "Unable to read " + ldapReturnedAttrFileName + ". Error: "
						+ e.getMessage());
			}
		}

		// User Search Structure, which will hold all our search parameters
		SearchControls searchCtls = new SearchControls();
		searchCtls.setReturningAttributes(returnedAtts);
		// specify the search scope
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String searchBase = dn;

		// The environment holds the values the server needs to authenticate
		// the security principal, i.e. the user.

		Hashtable<String, Object> environment = new Hashtable<String, Object>();

		/**
		 * Factory implementation jndi class that knows how to connect to LDAP
		 * directory
		 */
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		/**
		 * ldap://<hostName>:<port> // tells jndi which protocol to use to
		 * connect AND which hostName is the DC, with what port
		 */
		environment.put(Context.PROVIDER_URL, this.protocol + host + ":" + ldapPort);
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		/**
		 * We will use principal name attribute (of a user) to identify the user
		 * in memory. Authentication will be performed using password
		 */
		if (System.getProperty("use.domain.with.user.principal", "true").equals("true")) {
			if (useUserPrincipalName) {
				environment.put(Context.SECURITY_PRINCIPAL, username);
			} else {
				environment.put(Context.SECURITY_PRINCIPAL, justUserName + "@" + _domain);
			}
		} else {
			environment.put(Context.SECURITY_PRINCIPAL, justUserName);
		}
		/**
		 * Authentication is performed using password, either as a String or
		 * explicitly encoded as UTF-8 bytes.
		 */
		if (System.getProperty("use.explicit.utf8.for.ldap.pwd", "false").equalsIgnoreCase("true")) {
			environment.put(Context.SECURITY_CREDENTIALS, password.getBytes(StandardCharsets.UTF_8));
		} else {
			environment.put(Context.SECURITY_CREDENTIALS, password); // This is
																		// the
																		// default
		}

		if (protocol.equals(this.protocolSSL)) {
			boolean gullible = System.getProperty("ldap.gullible", "false").equals("true");
			if (gullible) {
				environment.put("java.naming.ldap.factory.socket", MySSLSocketFactory.class.getName());
				System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
			}

		}

		DirContext ctxGC = null;
		LoggingFW.log(10000, "LdapCommunication", "About to fetch initial context for user: " + username);

		// Log the environment when debugging is enabled
		if (LoggingFW.isDebugEnabled("LdapCommunication")) {
			Set<String> skipped = new HashSet<>();
			skipped.add("java.naming.security.credentials");
			if (System.getProperty("show.pwd.4.ldap", "false").equals("true")) {
				skipped = null;
				LoggingFW.log(10000, "LdapCommunication",
						"Password is " + password.length() + " long: " + TGlob.printChars(password));
			} else {
				LoggingFW.log(10000, "LdapCommunication",
						"Password is " + password.length() + " long.");
			}
			LoggingFW.log(10000, "LdapCommunication",
					"Environment for Authentication: \r\n" + TGlob.printMapToString(environment, skipped));
		}

		ctxGC = new InitialDirContext(environment);
		LoggingFW.log(10000, "LdapCommunication", "Initial context created: " + ctxGC.toString());

		/**
		 * Use the created dir context object, to search for all attributes to
		 * the search filter that we created earlier, returning
		 * 'searchCtls_subtree' results. return results matching the criteria in
		 * the 'answer' NamingEnumerator
		 */
		NamingEnumeration<SearchResult> answer = ctxGC.search(searchBase, searchFilter, searchCtls);

		LoggingFW.log(10000, "LdapCommunication",
				"Search String: " + searchFilter + ", DN: " + searchBase);

		/**
		 * Loop through the search results and return the attributes of the
		 * first result that has any.
		 */
		SearchResult sr;
		Attributes attrs;
		Attributes lastNotNullAttr = null;

		while (answer.hasMoreElements()) {
			sr = (SearchResult) answer.next();
			attrs = sr.getAttributes();
			if (attrs != null) {
				LoggingFW.log(10000, "LdapCommunication", "Search attr found. Returning a valid attribute");
				return attrs;
			}
		}

		LoggingFW.log(10000, "LdapCommunication", "Unable to find search attributes. Returning null");
		return lastNotNullAttr; // return null since search was unable to match
								// anything

	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search
	 * filter value.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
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

	public void doBind(String serverAdd, String userDN, String password, String dn, int filterType)
			throws VelroniaException {
		try {
			if (ldapPort != 389) {
				if (serverAdd.indexOf(':') == -1) {
					serverAdd += ":" + ldapPort;
				}
			}
			ldapHandler.bind(serverAdd, userDN, password, dn);
			ldapHandler.runConfig(filterType);
			ldapHandler.disConnect();
		} catch (LDAPException ex) {
			LoggingFW.log(10000, "LdapCommunication", "Unable to doBind. " + ex.getClass().getName()
					+ " exception occurred. " + ex.getMessage());
			throw new VelroniaException(ex.getMessage(), ex);
		}

	}

	/**
	 * Binds to the server and runs the Ex5 configuration. The user DN gets a
	 * "cn=" prefix if it does not start with "cn".
	 * 
	 */
	public void doEx5Bind(String serverAdd, String userDN, String password, String dn) throws VelroniaException {
		try {
			if (!userDN.startsWith("cn"))
				userDN = "cn=" + userDN;
			ldapHandler.bind(serverAdd, userDN, password, dn);
			ldapHandler.runEx5Config();
			ldapHandler.disConnect();
		} catch (LDAPException ex) {
			ex.printStackTrace();
			throw new VelroniaException(ex.getMessage());
		}
	}

	private String extractValueFromResult(String email) {
		if (email == null) {
			return "";
		}
		int colonPos = email.indexOf(':');
		if (colonPos > 0) {
			return email.substring(colonPos + 1).trim();
		}
		return email;
	}

	/**
	 * Separate :port portion from the end of the host. This method assumes that
	 * we are dealing with an ipv4 address. If the server is ipv6, this method
	 * will have to be updated (because octets in ipv6 are separated by colon)
	 */
	private String fixServerPort(String server) {
		if (server.indexOf(":") >= 0) {
			TokenHolder token = new TokenHolder(server, ':', true);
			server = token.getTokenAt(0);
			try {
				ldapPort = Integer.parseInt(token.getTokenAt(1));
			} catch (Throwable t) {
				// Do nothing
			}
			return server;
		} else {
			return server;
		}
	}

	@Override
	public List<LdapUser> getAllUsers(String server, String userDN, String password, String baseDN)
			throws VelroniaException {
		server = formatHost(server);
		doBind(server, userDN, password, baseDN, 2);
		List<LdapUser> userList = getLdapHandler().getUserList();
		return userList;
	}

	@Override
	public List<String> getAvailableGroups(String server, String userDN, String password, String baseDN)
			throws VelroniaException {
		List<String> answer = new ArrayList<>();
		List<LdapGroup> groups = fetchGroups(server, userDN, password, baseDN);
		if (groups != null) {
			for (LdapGroup aGroup : groups) {
				answer.add(aGroup.getGroupName());
			}
			return answer;
		}
		return answer;
	}

	private List<LdapGroup> fetchGroups(String server, String userDN, String password, String baseDN)
			throws VelroniaException {
		server = formatHost(server);
		doBind(server, userDN, password, baseDN, 1);
		List<LdapGroup> groups = getLdapHandler().getGroupList();
		return groups;
	}

	/**
	 * Fetches ALL Organization units and return them as an array of String[]
	 * The index[] 0 holds OU Name index[] 1 holds OU DN
	 */
	@Override
	public List<String[]> getAvailableOU(String server, String userDN, String password, String baseDN)
			throws VelroniaException {
		List<String[]> answer = new ArrayList<>();
		server = formatHost(server);
		doBind(server, userDN, password, baseDN, 4);
		List<LdapOrganizationalUnit> ou = getLdapHandler().getOUList();
		if (ou != null) {
			for (LdapOrganizationalUnit oneOU : ou) {
				String[] oneAnswer = new String[2];
				oneAnswer[0] = oneOU.getOUName();
				oneAnswer[1] = oneOU.getOUDN();
				answer.add(oneAnswer);
			}
			return answer;
		}
		return answer;
	}

	/**
	 * This method logs into open LDAP / Active Directory for the given baseDN,
	 * fetches all groups and adds each of the matching users to the groups it
	 * is a member of.
	 * 
	 * @throws VelroniaException
	 *             in case something could not be completed
	 * @return the fetched groups
	 */
	@Override
	public List<LdapGroup> getAvailableDistributeList(String server, String userDN, String password, String baseDN,
			List<LdapUser> matchingUsers) throws VelroniaException {
		List<LdapGroup> groups = fetchGroups(server, userDN, password, baseDN);
		if (groups != null && matchingUsers != null) {
			for (int i = groups.size() - 1; i >= 0; i--) {
				LdapGroup oneGroup = groups.get(i);
				for (LdapUser aUser : matchingUsers) {
					LoggingFW.log(10000, this,
							"Matching " + aUser.dn + " to see if it is a member of " + oneGroup.groupName);
					for (String memberGroupd : aUser.memberOf) {
						if (memberGroupd.equalsIgnoreCase(oneGroup.groupName)) {
							oneGroup.memberUsers.add(aUser);
						}
					}

				}
			}
			return groups;
		}
		return groups;
	}

	/**
	 * Reads the root entry and returns its default naming context, or the
	 * root domain naming context if there is no default one.
	 * 
	 * @return null if neither naming context was found
	 */
	private Object[] getDNs(DirContext ctx) {
		Hashtable<String, Object[]> dnAttrs = this.read("", ctx);
		if (dnAttrs != null && dnAttrs.get("defaultnamingcontext") != null) {
			return dnAttrs.get("defaultnamingcontext");
		} else if (dnAttrs != null && dnAttrs.get("rootdomainnamingcontext") != null) {
			return dnAttrs.get("rootdomainnamingcontext");
		} else {
			return null; // This is an error condition
		}
	}

	@Override
	public List<String> getDNs(String server) throws VelroniaException {
		HashSet<String> baseDN = new HashSet<String>();
		server = formatHost(server);
		server = fixServerPort(server);
		Object[] ds = null;

		// get a handle to an Initial DirContext
		Hashtable<String, String> env = new Hashtable<String, String>(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		env.put(Context.PROVIDER_URL, this.protocol + server + ":" + ldapPort);
		env.put(Context.REFERRAL, "follow");

		if (protocol.equals(this.protocolSSL)) {
			boolean gullible = System.getProperty("ldap.gullible", "false").equals("true");
			if (gullible) {
				env.put("java.naming.ldap.factory.socket", MySSLSocketFactory.class.getName());
				System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
			}

		}

		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			ds = getDNs(ctx);
			ctx.close();
		} catch (NamingException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}

		if (ds != null) {
			for (int i = 0; i < ds.length; i++) {
				baseDN.add(((String) ds[i]).trim());
			}
		}
		List<String> answer = new ArrayList<String>();
		answer.addAll(baseDN);
		return answer;
	}

	public LdapHandler getLdapHandler() {
		return ldapHandler;
	}

	/**
	 * This method logs into open LDAP / Active Directory for the given baseDN
	 * and returns the email addresses of all users. Users without an email
	 * address are skipped.
	 * 
	 * @throws VelroniaException
	 *             in case something could not be completed
	 * @return an empty list if no email address was found
	 */
	@Override
	public List<String> getValidEmailAddresses(String server, String userDN, String password, String baseDN)
			throws VelroniaException {
		List<String> emails = new ArrayList<>();
		server = formatHost(server);
		List<LdapUser> userList = getAllUsers(server, userDN, password, baseDN);
		for (int i = 0; i < userList.size(); i++) {
			LdapUser user = (LdapUser) userList.get(i);

			if (userList.get(i).getMail() != null) {
				emails.add(user.getMail());
			}
		}
		return emails;
	}

	/**
	 * This method logs into open LDAP / Active Directory for the given baseDN
	 * and returns the user IDs of all users. Users without an email address
	 * are skipped if requested.
	 * 
	 * @throws VelroniaException
	 *             in case something could not be completed
	 * @return an empty list if no valid user was found
	 */
	@Override
	public List<String> getValidUsersFromLdap(String server, String userDN, String password, String baseDN,
			boolean skipUsersWithNoEmail) throws VelroniaException {
		server = formatHost(server);
		List<String> usersFromLdap = new ArrayList<String>();
		List<LdapUser> userList = getAllUsers(server, userDN, password, baseDN);
		for (int i = 0; i < userList.size(); i++) {
			LdapUser user = (LdapUser) userList.get(i);

			if (skipUsersWithNoEmail && user.mail == null) {
				LoggingFW.log(20000, this,
						"AD user: " + user.userID + " does not have any associated email. Skipping.");
				continue;
			}
			usersFromLdap.add(user.userID);
		}
		return usersFromLdap;
	}

	/**
	 * Read all attributes of an object
	 * <p>
	 * 
	 * @param dn
	 *            the object
	 * @return an hash table of string-array pairs or null if the object could
	 *         not be read
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<String, Object[]> read(String dn, DirContext ctx) {

		String attrID = null;
		Object tmp = null;
		Attribute attr;

		Hashtable<String, Object[]> new_attr = new Hashtable<String, Object[]>();
		try {
			BasicAttributes attrs = (BasicAttributes) ctx.getAttributes(dn);
			if (attrs == null)
				return null;
			for (NamingEnumeration<Attribute> ae = attrs.getAll(); ae.hasMoreElements();) {
				attr = (BasicAttribute) ae.next();
				attrID = attr.getID().toLowerCase();

				Object valuesA[] = new Object[attr.size()];

				// now take care about the attributes values,
				// we check it item per item
				int i = 0;
				for (Enumeration<?> vals = attr.getAll(); vals.hasMoreElements(); i++) {
					tmp = vals.nextElement();
					valuesA[i] = tmp;
				}

				// ok put all values in the hash table
				new_attr.put(attrID, valuesA);
			}
		} catch (NamingException e) {
			return null;
		}
		return new_attr;
	}

	/**
	 * Set the LDAP port to be used while connecting to the Directory Server.
	 * This call is optional. If not used, the default LDAP port (i.e. 389) will
	 * be used.
	 * 
	 * @param port
	 */
	public void setLdapPort(int port) {
		this.ldapPort = port;
	}

	private String formatHost(String originalHost) {
		if (originalHost == null) {
			return null;
		}
		if (originalHost.endsWith(":636")) {
			this.protocol = this.protocolSSL;
			this.ldapPort = 636;
			return originalHost.substring(0, originalHost.length() - 4);
		}

		return originalHost;
	}

	/**
	 * Returns a LDAPUser if the user can be validate. Note, we are returning
	 * the user name entered by the user to validate the value against. Since
	 * this API accepts EmployeeID, etc. We are returning userName rather than
	 * uid or eMail
	 * 
	 * @return null if the user could not be validated
	 */
	@Override
	public LdapUser validateUser(String username, String password, String _domain, String host, String dn) {
		try {
			host = formatHost(host);
			LoggingFW.log(10000, "LdapCommunication",
					"---------------  About to perform LDAP Auth. User: " + username + ", domain: " + _domain
							+ ", host: " + host + ", DN: " + dn);
			Attributes attr = authenticateUser(username, password, _domain, host, dn);
			if (attr == null) {
				LoggingFW.log(10000, "LdapCommunication",
						"User not found. UID: " + username + ", DN: " + dn + ", Domain: " + _domain + ", host: " + host);
				return null;
			}

			LdapUser aUser = new LdapUser();

			String nameAttribute = System.getProperty("ad.name.attribute", "displayName");

			if (attr.get(nameAttribute) != null) {
				aUser.setDisplayName(extractValueFromResult(attr.get(nameAttribute).toString()));
			} else if (attr.get("givenName") != null) {
				aUser.setDisplayName(extractValueFromResult(attr.get("givenName").toString()));
			}
			LoggingFW.log(10000, "LdapCommunication",
					"Display name of the user: " + aUser.getDisplayName());

			if (attr.get("proxyAddresses") != null) {
				String pAddresses = attr.get("proxyAddresses").toString();
				LoggingFW.log(10000, "LdapCommunication", "Returned Proxy Addresses: " + pAddresses);

				pAddresses = extractValueFromResult(pAddresses);
				String individualAddress[] = pAddresses.split(",");
				for (int i = 0; i < individualAddress.length; i++) {
					String proxyAddress = extractValueFromResult(individualAddress[i]);
					LoggingFW.log(10000, "LdapCommunication",
							"Adding " + proxyAddress + " as a proxy address");
					aUser.setProxyAddress(proxyAddress);
				}
			}

			if (attr.get("mail") != null) {
				aUser.setMail(extractValueFromResult(attr.get("mail").toString()));
				LoggingFW.log(10000, "LdapCommunication", "Mail Attribute: " + aUser.getMail());
			} else {
				LoggingFW.log(10000, "LdapCommunication", "Mail Attribute is null");
			}

			if (attr.get("memberOf") != null) {
				LoggingFW.log(10000, "LdapCommunication", "Searching memberOf");
				Attribute membersAttr = attr.get("memberOf");
				for (NamingEnumeration<?> allGroups = membersAttr.getAll(); allGroups.hasMore();) {
					Object oneGroup = allGroups.next();
					if (oneGroup == null) {
						continue;
					}
					try {
						String individualGroups[] = oneGroup.toString().split(",");
						for (String token : individualGroups) {
							if (token.toLowerCase().startsWith("cn=")) {
								String aGroupName = token.substring(3);
								LoggingFW.log(10000, "LdapCommunication",
										"Group found: " + aGroupName);
								aUser.addMember(aGroupName.trim());
							}
						}
					} catch (Throwable t) {
						LoggingFW.log(40000, this,
								"Generic error in LdapWizard: " + t.getMessage());
					}

				}
			}

			aUser.setUserID(username); // This should be set at the last. The
										// user name entered by the user needs to
										// be sent back

			LoggingFW.log(10000, "LdapCommunication", "Returning a valid user. UID: " + username);
			return aUser;
		} catch (NamingException e) {
			LoggingFW.log(10000, "LdapCommunication",
					"Unable to validate user: " + e.getMessage());
			LoggingFW.log(40000, this, "Unable to connect to LDAP server. " + e.getMessage());
			return null;
		}
	}

	@Override
	public boolean validateEmail(String emailAddress, String domain, String adminUser, String adminPassword,
			String ldapServerHost, String baseDN) throws VelroniaException {
		com.velronia.commons.ldap.UserLookupByEmail lookup = new com.velronia.commons.ldap.UserLookupByEmail(
				emailAddress);
		return lookup.validateEmail(domain, adminUser, adminPassword, ldapServerHost, baseDN);
	}

}
