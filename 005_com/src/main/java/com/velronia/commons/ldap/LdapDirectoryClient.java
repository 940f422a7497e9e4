/*
 * Looks up and checks entries on an LDAP server through JNDI. Each method that contacts the server
 * first calls openContext, which builds the environment from the server URL, a bind name from
 * buildUserDn and an optional password, and then binds. findEntry, authenticate and searchEntries
 * then run a subtree search and map each result's String attributes onto an LdapUser by comparing
 * attribute IDs, ignoring case, with the loginAttribute, memberAttribute, mailAttribute and
 * nameAttribute fields. Those fields and searchBase are shared state set through configure and the
 * setters, so set them before searching or no attribute is mapped. lookupNames and lookupValues
 * both build on the list that searchEntries returns.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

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

import unnamed.StringDecoder;

public class LdapDirectoryClient implements LdapClient {

	// Settings for the Ldap server
	protected String baseDn       = "uid";

	/**
	 * Attribute whose value becomes the entry's uid and is compared with the user name in
	 * findEntry and authenticate; configure also uses it as the base DN when none is given.
	 */
	protected String loginAttribute   = "uid";
	/**
	 * Template for the search filter used by buildSearchBase, not the search root; a null value
	 * makes buildSearchBase return an empty filter.
	 */
	protected String searchBase       = "";
	
	/**
	 * Attribute whose values are collected as the
	 * mail addresses of an entry
	 */
	protected String memberAttribute  = "";
	
	protected String extraAttribute   = "";
	
	/**
	 * Attribute holding the display name
	 */
	protected String mailAttribute    = "";	
	
	
	/**
	 * Attribute holding the given name
	 */
	protected String nameAttribute    = "";


	@Override
	public List<LdapGroup> lookupWithFilter(String iServerUrl, String iUserId, String iPassword, String iUserDomain, List<LdapUser> iUserList) throws VelroniaException {
		return null;
	}
	
	
	/**
	 * Names come from searchEntries, so only entries that carry the member attribute are seen.
	 * When the flag is set, entries whose mail is null are logged and skipped. Otherwise their uid
	 * is added, and that uid is null for an entry that had no login attribute.
	 */
	@Override
	public List<String> lookupNames(String iServerUrl, String iSearchUser, String iSearchPassword, String iUserDomain, boolean ignoreEntryMissingMailAttribute) throws VelroniaException
	{
		List <String> ret = new ArrayList<String>();
		List <LdapUser> contacts = searchEntries(iServerUrl, iSearchUser, iSearchPassword, iUserDomain);
			
		for(int i=0; i<contacts.size(); i++) {
			LdapUser c = (LdapUser) contacts.get(i);
			if (ignoreEntryMissingMailAttribute && c.mail == null) {
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + c.uid +StringDecoder.xorDecode(""));
			} else {
				ret.add(c.uid);
			}
		}
		return ret;
	}

	/**
	 * Binds with a null user and password, so openContext takes its no-user branch. It then reads
	 * one attribute of the empty name, the context's own entry, and splits the text of each
	 * returned Attribute on spaces into the result.
	 */
	@Override
	public List<String> lookupGroups(String iServerUrl)
			throws VelroniaException {

		List <String> ret = new ArrayList<String>();
		try {
			DirContext context = openContext(iServerUrl, null, null, null, null);
			
			Attributes attrs = context.getAttributes("", new String [] {StringDecoder.xorDecode("")});
			NamingEnumeration <? extends Attribute > ne_attrs;
			ne_attrs=attrs.getAll();
			// Guards the loop below; when no enumeration comes back, the empty list is returned.
			if (ne_attrs == null) return ret;
			
			while (ne_attrs.hasMore()){
				Attribute attr = ne_attrs.next();
				List <String> contexts = CommonUtil.split(attr.toString(), " ");
				ret.addAll(contexts);
			}
		} catch (NamingException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
		return ret;
	}
	
	
	@Override
	public List<String> listValues(
			String iServerUrl, 
			String iSearchUser,	
			String iSearchPassword,	
			String iUserDomain)
			throws VelroniaException {
		return null;
	}
	

	/**
	 * Returns the getMail() value of each entry from searchEntries, skipping entries where it is
	 * null. Order follows the search results.
	 */
	@Override
	public List<String> lookupValues(String iServerUrl, String iSearchUser, String iSearchPassword, String iUserDomain) 
			throws VelroniaException {
		List <String> ret = new ArrayList<String>();
		List <LdapUser> contacts = searchEntries(iServerUrl, iSearchUser, iSearchPassword, iUserDomain);
		for(int i=0; i<contacts.size(); i++) {
			LdapUser c = (LdapUser) contacts.get(i);
			if (contacts.get(i).getMail() != null) {
				ret.add(c.getMail());
			}
		}
		return ret;
	}
	
	
	/**
	 * The parameter order is URL, user, domain name, password, user domain. Callers must pass the
	 * password fourth, and the caller closes the returned context. Connection and bind failures
	 * surface here as NamingException, including CommunicationException, which the callers
	 * translate.
	 */
	private DirContext openContext(String iServerUrl, String iSearchUser, String iDomain, String iSearchPassword, String iUserDomain) throws NamingException {
		
		Properties env = new Properties();
		if (iServerUrl.endsWith(StringDecoder.xorDecode("") )) {
			iServerUrl = "" + iServerUrl;
			boolean b = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""));
			if (b) {
				// Use the custom SSL socket factory when the system property asks for it
				env.put(StringDecoder.xorDecode(""), TrustAllSslSocketFactory.class.getName());
				System.setProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));				
			}
		} else {
			iServerUrl = "" + iServerUrl;
		}
		
		// Computed before the null check on the user, but only put into the environment when a
		// user is given.
		String u = buildUserDn(iSearchUser, iDomain, iUserDomain);
		env.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		env.put(StringDecoder.xorDecode(""), iServerUrl);
		if (iSearchUser != null) {
			env.put(StringDecoder.xorDecode(""), u);
			env.put(StringDecoder.xorDecode(""), "");
		} else {
			env.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			env.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		// The password entry is added only when non-null, so a null password leaves it out of the
		// environment.
		if (iSearchPassword != null) {env.put(StringDecoder.xorDecode(""), iSearchPassword);};

		LoggingFW.log(10000, "", StringDecoder.xorDecode("")+iSearchUser);
		
		// Debug logging of the whole environment. toMask names the entry to hide, and replacing
		// the set with null when the system property matches passes no mask set to
		// CommonUtil.describe.
		if (LoggingFW.isDebugEnabled("")) {
			Set <String> toMask = new HashSet<String>();
			toMask.add(StringDecoder.xorDecode(""));
			// No masking when the system property asks for it
			if (System.getProperty(StringDecoder.xorDecode(""), "").equals( StringDecoder.xorDecode("") )) {
				toMask = null;
			}
			LoggingFW.log(10000, "", StringDecoder.xorDecode("") + CommonUtil.describe(env, toMask));
		}
		
		// Creating the InitialLdapContext performs the connection and bind.
		InitialLdapContext context = new InitialLdapContext(env, null);
		LoggingFW.log(10000, "", StringDecoder.xorDecode("") + context.toString());
		return context;
	}
	
	/**
	 * Blank values fall back: configure("uid", null, null) sets loginAttribute to "uid", baseDn to
	 * "uid" and searchBase to "".
	 */
	public void configure(String iLoginAttr, String iBaseDN, String iSearchBase) {
		loginAttribute = iLoginAttr;
		if (iBaseDN  == null || iBaseDN .isEmpty()) iBaseDN  = iLoginAttr;
		baseDn = iBaseDN;
		if (iSearchBase  == null || iSearchBase .isEmpty()) iSearchBase = "";
		searchBase = iSearchBase;
	}
	
	/**
	 * Turns null into the empty string. Callers use the result as the search root, where the empty
	 * name means the context itself.
	 */
	protected String orEmpty(String iStr) {
		if (iStr == null || iStr.isEmpty()) return "";
		return iStr;
	}
	
	/**
	 * Unlike configure, no fallback to the login attribute is applied, so a null here flows
	 * straight into buildUserDn.
	 */
	public void setBaseDn(String iVal) {
		baseDn = iVal;
	}
	
	/**
	 * Binds to the LDAP server and searches for the entry
	 * whose login attribute equals the user.
	 * Returns that entry, or null when none is found
	 * or the lookup fails.
	 */
	@Override
	public LdapUser findEntry(
			String iUser,
			String iPassword,
			String iDomain,				/* Used for building the user name */
			String iServerUrl,
			String iUserDomain) {
		
		LoggingFW.log(10000, "", StringDecoder.xorDecode("")+iUser+StringDecoder.xorDecode("")+iDomain+StringDecoder.xorDecode("")+iServerUrl+StringDecoder.xorDecode("")+iUserDomain);
		// A null or empty user domain makes the search start at the context itself.
		String searchRoot = orEmpty(iUserDomain);
		try {
			DirContext context = openContext(iServerUrl, iUser, iDomain, iPassword, iUserDomain);
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String filter = StringDecoder.xorDecode("");
			filter = StringDecoder.xorDecode("") + this.loginAttribute + StringDecoder.xorDecode("") + iUser + StringDecoder.xorDecode("");
			// The filter passed to the search is the one that buildSearchBase builds from the
			// searchBase template, the user and the domain.
			filter = buildSearchBase(iUser,iDomain);
				
			LoggingFW.log(10000, "", StringDecoder.xorDecode("")+searchRoot+StringDecoder.xorDecode("")+filter);
			NamingEnumeration <?> results = context.search(searchRoot, filter, ctls);
			
			// Several entries can match the filter. Each one is mapped in turn, and the first
			// whose login attribute equals the user is returned.
			while(results.hasMoreElements()) {
				Attributes attrs = ((SearchResult) results.next()).getAttributes();
				LdapUser le = new LdapUser();
				// An entry without attributes is skipped, and the LdapUser made for it is
				// discarded.
				if (attrs == null) continue;
				NamingEnumeration <?> entrySet= attrs.getAll();
				boolean found = false;
				
				while (entrySet.hasMoreElements()) {
				    final Attribute attribute = (Attribute) entrySet.next();
				    final String name = attribute.getID();
				    // Only the first value decides whether an attribute is used, and only String
				    // values are mapped. The member attribute is the one case that reads all of
				    // its values.
				    final Object value = attribute.get(0);
				    if (value == null) continue;  // Some times the attribute value is null
				    
				    Object v = "";
				    if (value instanceof String) {
				    	v = (String) value;
					    if (name.equalsIgnoreCase(this.memberAttribute)) {
					    	// Extract all the email address
					    	NamingEnumeration <?> namesNe = attribute.getAll();
					    	while(namesNe.hasMoreElements()) {
					    		String nextName = namesNe.nextElement().toString();
					    		// The first member value fills mail and the rest go through
					    		// addMail. For values "a@x" and "b@x", mail is "a@x" and addMail
					    		// gets "b@x".
					    		if (le.mail == null) {
					    			le.mail = nextName;
					    		} else {
					    			le.addMail(nextName);
					    		}
					    	}
						} else if (name.equalsIgnoreCase(this.loginAttribute)) { 
							le.setUid(v.toString());
							// The match ignores case, so a login value "JDoe" matches user "jdoe".
							if (le.getUid().equalsIgnoreCase(iUser)) {
								found = true; 
							}
						} else if (name.equalsIgnoreCase(this.mailAttribute   )) {
							le.setDisplayName(v.toString());
						} else if (name.equalsIgnoreCase(this.nameAttribute   )) {	
							le.setGivenName(v.toString());
						}
				    }
				}					
				
				if (found) {
					LoggingFW.log(10000, "", StringDecoder.xorDecode("")+le.uid+StringDecoder.xorDecode("")+le.mail);
					context.close();
					return le;
				}
			}
			context.close();
		} catch(NamingException e) {
			LoggingFW.log(10000, "", StringDecoder.xorDecode("")+e.getMessage());
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+e.getMessage());
		}
		LoggingFW.log(10000, "", StringDecoder.xorDecode("")+iUser+StringDecoder.xorDecode("")+iUserDomain);
		return null;
	}
	
	public void setLoginAttribute(String iAttr) {
		this.loginAttribute = iAttr;
	}
	
	
	protected String getLoginAttribute() {
		return this.loginAttribute;
	}

	/**
	 * Builds the search filter from the search base template,
	 * putting in the user and the user with the domain.
	 */
	protected String buildSearchBase(String iUser, String domain) {
		if (searchBase == null) return "";
		// Two placeholders are replaced: one with the escaped user, the other with the escaped
		// user, a separator and the escaped domain. Escaping keeps a user such as "a*b" from
		// acting as a wildcard.
		String ret = CommonUtil.replace(searchBase, StringDecoder.xorDecode(""), escapeFilterValue(iUser));
		ret = CommonUtil.replace(ret, StringDecoder.xorDecode(""), escapeFilterValue(iUser)+StringDecoder.xorDecode("")+escapeFilterValue(domain));
		return ret;
	}

	/**
	 * Escapes the characters that have a meaning in an LDAP search filter.
	 */
	private static String escapeFilterValue(String iValue) {
		// A null value returns null. Otherwise each of the five filter characters is replaced by a
		// backslash and its two hex digits, and everything else is copied unchanged, so "(a*)"
		// becomes "\28a\2a\29".
		if (iValue == null) return null;
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < iValue.length(); i++) {
			char ch = iValue.charAt(i);
			switch (ch) {
				case '\\': buff.append("\\5c"); break;
				case '*':  buff.append("\\2a"); break;
				case '(':  buff.append("\\28"); break;
				case ')':  buff.append("\\29"); break;
				case '\0': buff.append("\\00"); break;
				default:   buff.append(ch);
			}
		}
		return buff.toString();
	}

	/**
	 * Builds the user's distinguished name
	 */
	private String buildUserDn(String iUserId, String iDomainName, String iDomain) {
		// Three cases. A non-empty domain name gives user, separator and domain name, with no
		// baseDn. An empty third argument gives baseDn, separator and user. Otherwise the third
		// argument is appended after the user, unless the system property matches, which drops it.
		// The third parameter receives the callers' user domain.
		if (iDomainName != null && iDomainName.length() > 0) {
			return iUserId + StringDecoder.xorDecode("")+iDomainName;
		}
		if (iDomain == null || iDomain.isEmpty()) { 
			return baseDn + StringDecoder.xorDecode("") + iUserId;
		} 
		
		if (System.getProperty(StringDecoder.xorDecode(""), "").equalsIgnoreCase(StringDecoder.xorDecode("")) ) {
			return baseDn + StringDecoder.xorDecode("")+iUserId;
		} 
		
		return baseDn + StringDecoder.xorDecode("")+iUserId+StringDecoder.xorDecode("")+iDomain;
	}

	/**
	 * Binds with the given credentials and looks for an entry
	 * whose member attribute holds the given e-mail address,
	 * or whose login attribute equals the user.
	 */
	@Override
	public boolean authenticate(
			String iLoggedInUserEmailAddress,
			String iDomain,
			String iUser,
			String iPassword, 
			String iServerUrl, 
			String iUserDomain) throws VelroniaException {
		
		// The user domain becomes the search root; null searches from the context itself.
		iUserDomain  = orEmpty(iUserDomain);
		try {
			// Binding with the supplied credentials is the first check. Wrong credentials raise a
			// NamingException subclass that is not a CommunicationException, so they end in the
			// second catch as VelroniaException rather than returning false.
			DirContext context = openContext(iServerUrl, iUser, iDomain, iPassword, iUserDomain);
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The filter matches the member attribute against the address lowercased and escaped,
			// so filter characters in the address are taken literally.
			String filter = StringDecoder.xorDecode("") + memberAttribute + StringDecoder.xorDecode("") + escapeFilterValue(iLoggedInUserEmailAddress.toLowerCase()) + StringDecoder.xorDecode("");
			NamingEnumeration <?> results = context.search(iUserDomain, filter, ctls);
				
			while(results.hasMoreElements()) {
				Attributes attrs = ((SearchResult) results.next()).getAttributes();
				LdapUser le = new LdapUser();
				if (attrs == null) continue;
				NamingEnumeration <?>entrySet= attrs.getAll();
				boolean found = false;
				
				while (entrySet.hasMoreElements()) {
				    final Attribute attribute = (Attribute) entrySet.next();
				    final String name = attribute.getID();
				    final Object value = attribute.get(0);
				    if (value == null) continue;  // Some times the attribute value is null
				    Object v = "";
				    if (value instanceof String) {
				    	v = (String) value;
					    if (name.equalsIgnoreCase(this.memberAttribute)) {
					    	NamingEnumeration <?> namesNe = attribute.getAll();
					    	while(namesNe.hasMoreElements()) {
					    		// Here every member value goes through addMail and mail stays
					    		// unset, so the comparison below sees all of them.
					    		le.addMail(namesNe.nextElement().toString());
					    	}
					    	
						} else if (name.equalsIgnoreCase(this.loginAttribute)) { 
							le.setUid(v.toString());
							if (le.getUid().equalsIgnoreCase(iUser)) {
								found = true; 
							}
						} else if (name.equalsIgnoreCase(this.mailAttribute   )) {
							le.setDisplayName(v.toString());
						} else if (name.equalsIgnoreCase(this.nameAttribute   )) {	
							le.setGivenName(v.toString());
						}
				    }
				}					// while
				
				// An entry counts as found when its login value equals the user or when any of its
				// member values equals the address, ignoring case. The first such entry returns
				// true.
				if (le.getMailArray() != null) {
					for(Object o : le.getMailArray()){
						if (o.toString().equalsIgnoreCase(iLoggedInUserEmailAddress)) {
							found = true;
						}
					}
				}
				
				if (found) {
					context.close();
					return true;
				}
			}
			context.close();
		} catch(CommunicationException ce) {
			if (ce.getRootCause() != null && ce.getRootCause() instanceof UnknownHostException) {
				throw new VelroniaException(StringDecoder.xorDecode("")+ce.getMessage());
			}
			if (ce.getRootCause() != null && ce.getRootCause() instanceof SSLHandshakeException) {
				throw new VelroniaException(StringDecoder.xorDecode("")+ce.getRootCause().getMessage()+StringDecoder.xorDecode("")+ce.getMessage(), ce);
			}
			if (ce.getRootCause() != null && ce.getRootCause() instanceof ConnectException) {
				throw new VelroniaException(StringDecoder.xorDecode("")+ce.getRootCause().getMessage());
			} 
			throw new VelroniaException(StringDecoder.xorDecode("")+ce.getMessage());
		} catch(NamingException e) {
			LoggingFW.log(10000, "",                    StringDecoder.xorDecode("")+e.getMessage());
			LoggingFW.log(40000, this,                  StringDecoder.xorDecode("")+e.getMessage());
			throw new VelroniaException(StringDecoder.xorDecode("")+e.getMessage());
		}
		
		// Reached only after a successful bind and search in which no entry satisfied either
		// match.
		return false;
	}


	/**
	 * Searches an LDAP server for all email containing entries 
	 */
	@Override
	public List<LdapUser> searchEntries(
			String iServerUrl, 
			String iSearchUser,	
			String iSearchPassword,	
			String iUserDomain) 
					throws VelroniaException
	{
		List <LdapUser> ret = new ArrayList<>();
		iUserDomain  = orEmpty(iUserDomain);
		try {
			// No domain name is passed, so buildUserDn builds the bind name from baseDn, the
			// search user and the user domain.
			DirContext context = openContext(iServerUrl, iSearchUser, null, iSearchPassword,	iUserDomain);
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
			String filter = StringDecoder.xorDecode("");
			// The filter is built from the template with the search user and an empty domain.
			filter = buildSearchBase(iSearchUser, "");
			LoggingFW.log(10000, "", StringDecoder.xorDecode("")+filter+StringDecoder.xorDecode("")+iUserDomain);
			NamingEnumeration <? extends SearchResult> results = context.search(iUserDomain, filter, ctls);

			while(results.hasMoreElements()) {
				Attributes attrs = ((SearchResult) results.next()).getAttributes();
				LdapUser le = new LdapUser();
				if (attrs == null) continue;
				NamingEnumeration<?>entrySet= attrs.getAll();
				// An entry is kept only when the member attribute is present. Entries with just a
				// login, display or given name are dropped.
				boolean contactMustBeSaved = false;
			
				while (entrySet.hasMoreElements()) {
				    final Attribute attribute = (Attribute) entrySet.next();
				    final String name = attribute.getID();
				    final Object value = attribute.get(0);
				    if (value == null) continue;  // Some times the attribute value is null
				    
				    Object v = "";
				    if (value instanceof String) {
				    	v = (String) value;
					    if (name.equalsIgnoreCase(this.memberAttribute)) {
					    	// Extract all the email address
					    	NamingEnumeration<?> namesNe = attribute.getAll();
					    	while(namesNe.hasMoreElements()) {
					    		String nextName = namesNe.nextElement().toString();
					    		if (le.mail == null) {
					    			le.mail = nextName;
					    		} else {
					    			le.addMail(nextName);
					    		}
					    	}						    	
					    	contactMustBeSaved = true;
						} else if (name.equalsIgnoreCase(this.loginAttribute)) { 		// Sets the login
							le.setUid(v.toString());
						} else if (name.equalsIgnoreCase(this.mailAttribute   )) {		// Display name
							le.setDisplayName(v.toString());							
						} else if (name.equalsIgnoreCase(this.nameAttribute   )) {		// Set the given name
							le.setGivenName(v.toString());							
						}
				    } else {
				    	// Attributes whose first value is not a String are logged with their class
				    	// name and left unmapped.
				    	LoggingFW.log(10000, "", StringDecoder.xorDecode("")+ value.getClass().getName());
				    }
				}				

				if (contactMustBeSaved) {
					if (LoggingFW.isDebugEnabled("")) LoggingFW.log(10000, "", StringDecoder.xorDecode("")+le.uid+StringDecoder.xorDecode("")+le.getMail());
					ret.add(le);							
				}
			}
			context.close();
		} catch(CommunicationException e) {
			if (e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException) {
				throw new VelroniaException(StringDecoder.xorDecode("")+e.getMessage());
			}
			if (e.getRootCause() != null && e.getRootCause() instanceof SSLHandshakeException) {
				throw new VelroniaException(StringDecoder.xorDecode("")+e.getRootCause().getMessage()+StringDecoder.xorDecode("")+e.getMessage(), e);
			}
		} catch (NamingException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
		return ret;
	}

	/**
	 * Returns a new empty list, so callers get no rows but never null.
	 */
	@Override
	public List<String[]> searchRows(String iServerUrl, String iSearchUser,	String iSearchPassword, String iUserDomain) 
			throws VelroniaException {
		return new ArrayList<>();
	}

}
