/*
 * Reads user and entry data from an LDAP directory through JNDI. findUser, authenticate,
 * searchEntries and getRootAttributeValues each open a new context with createContext, which binds
 * with a DN from buildUserDn. The search methods then run a subtree search and copy each result's
 * string attributes into an LdapGroup2. The protected attribute-name fields and the baseDn filter
 * template are shared configuration that these searches read, so configure or the setters must run
 * before a search for a change to take effect. getDisplayNames and getLoginNames are built on
 * searchEntries, and listAttributePairs, findGroups and listUserNames return fixed empty or null
 * results.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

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
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLHandshakeException;

public class LdapClient implements LdapService {

	/**
	 * Used as a filter template rather than a search base: buildFilter puts the escaped user name
	 * into it. The baseDn parameters of authenticate and createContext shadow this field and do
	 * not read it.
	 */
	protected String baseDn;
	/**
	 * While this stays empty, an attribute ID matches it only if the ID itself is empty. When it
	 * matches, findUser and searchEntries make the first value the entry's email and send the rest
	 * to addUniqueValue.
	 */
	protected String memberAttribute = "";
	
	protected String loginAttribute = "uid";  // attribute holding the login name of an entry
	
	protected String nameAttribute = ""; 
	/**
	 * The attribute name that buildUserDn places before the escaped user name when no domain is
	 * given.
	 */
	protected String rdnAttribute;
	protected String prefix = "";
	protected String emailAttribute="";
	
	/**
	 * Starts with an empty name attribute and filter template, and with uid as both the login
	 * attribute and the bind-DN attribute.
	 */
	public LdapClient() {
		nameAttribute = "";
		baseDn = "";
		rdnAttribute = "uid";
	}
	

	/**
	 * Binds as the user, searches the subtree under userBaseDn and returns the first entry whose
	 * login attribute equals userName, ignoring case. A NamingException, including a rejected
	 * bind, is only logged, and the method then returns null just as it does when nothing matches,
	 * so a caller cannot tell the two apart.
	 */
	@Override
	public LdapGroup2 findUser(String userName, String password, String domain, String strLdapUrl, String userBaseDn) {
		LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + userName + unnamed.StringDecoder.decode("") + domain + unnamed.StringDecoder.decode("") +  strLdapUrl + unnamed.StringDecoder.decode("") + userBaseDn);
		// A null base becomes the empty name, which JNDI resolves to the context itself.
		String searchBase = emptyIfNull(userBaseDn);
		
		try {
			DirContext dsCtx = createContext(strLdapUrl, userName, domain, password, userBaseDn);
	        SearchControls searcConstraints = new SearchControls();
	        searcConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        
	        String strFilter = unnamed.StringDecoder.decode("");
	        strFilter = unnamed.StringDecoder.decode("") + loginAttribute + unnamed.StringDecoder.decode("") + escapeFilterValue(userName) + unnamed.StringDecoder.decode("");
	        // The filter comes from the configured template filled with userName and domain, not
	        // from loginAttribute.
	        strFilter = buildFilter(userName, domain);
			LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + searchBase + unnamed.StringDecoder.decode("") + strFilter);

	        NamingEnumeration userAttribsEnum = dsCtx.search(searchBase, strFilter, searcConstraints);
			while (userAttribsEnum.hasMoreElements()) {
				SearchResult result = (SearchResult) userAttribsEnum.next();
				Attributes attribs = result.getAttributes();
				
				// Each result gets its own holder, so values from one entry cannot carry over into
				// the next.
				LdapGroup2 dsUser = new LdapGroup2();
				if (attribs != null) {
					boolean found = false;
					
					NamingEnumeration ldapEnum = attribs.getAll();
					
					while (ldapEnum.hasMoreElements()) {
						Attribute attrib = (Attribute) ldapEnum.next();
						
						String attribId = attrib.getID();
						// Only the first value is read here, so an attribute other than the member
						// attribute contributes just that value.
						Object obj = attrib.get(0);

						if (obj == null) {
							continue;
						}
						
						String attribValue = "";

						// Values that are not strings, such as binary ones, are skipped without
						// logging.
						if (obj instanceof String) {
							attribValue = (String) obj;
					
							if (attribId.equalsIgnoreCase(memberAttribute)) {
								NamingEnumeration valuesEnum = attrib.getAll();
								while (valuesEnum.hasMoreElements()) {
									attribValue = valuesEnum.nextElement().toString();
									
									if(dsUser.email == null) { // the first value becomes the email, the others are kept as further values
										dsUser.email = attribValue;
									}
									else {
										dsUser.addUniqueValue(attribValue);
									}
								}
							} 
							else {
								if (attribId.equalsIgnoreCase(loginAttribute)) {
									dsUser.setName(attribValue.toString());
									// If the login attribute has several values, only the first is
									// compared.
									if (dsUser.getName().equalsIgnoreCase(userName)) {
										found = true;
									}
								}
								else if (attribId.equalsIgnoreCase(nameAttribute)) {
									dsUser.setDescription(attribValue.toString());							
								}
								else if (attribId.equalsIgnoreCase(emailAttribute)) {
									dsUser.setDn(attribValue.toString());
								}
							}
						} 

					}

					// An entry with no matching login value is dropped, and the loop moves on to
					// the next search result.
					if(found) {
						LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + dsUser.name + unnamed.StringDecoder.decode("") + dsUser.email);
						dsCtx.close();
						return dsUser;
					}
				}
			}
			

	        dsCtx.close();

		} catch (NamingException ex) {
			LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + ex.getMessage());
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + ex.getMessage());
		} 
			
		
		LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + userName + unnamed.StringDecoder.decode("") + userBaseDn);
		
		return null;
	}

	
	protected String getLoginAttribute() {
		return loginAttribute;
	}
	
    // Searches the entries whose member attribute matches strMemberUid and checks
    //     whether one of them carries the given user name in its login attribute
	@Override
	public boolean authenticate(String strMemberUid
			, String domain, String userName, String password
			, String strLdapUrl
			, String baseDn) throws VelroniaException {
		
		// Null becomes the empty string, so the search runs against the context itself and
		// buildUserDn leaves out any base.
		baseDn = emptyIfNull(baseDn);
		
		try {
			DirContext dsCtx = createContext(strLdapUrl, userName, domain, password, baseDn);
			
	        SearchControls constraints = new SearchControls();
	        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        
	        // The member UID is lower-cased and then filter-escaped before it is inserted next to
	        // memberAttribute, so a mixed-case UID is searched in lower case.
	        String strFilter = unnamed.StringDecoder.decode("") + memberAttribute + unnamed.StringDecoder.decode("") + escapeFilterValue(strMemberUid.toLowerCase()) + unnamed.StringDecoder.decode("");

	        NamingEnumeration userAttribsEnum = dsCtx.search(baseDn, strFilter, constraints);
			while (userAttribsEnum.hasMoreElements()) {
				SearchResult result = (SearchResult) userAttribsEnum.next();
				Attributes attribs = result.getAttributes();

				// Values are gathered into group, but only the found flag affects the result.
				LdapGroup2 group = new LdapGroup2();
				if (attribs != null) {
					boolean found = false;
					
					NamingEnumeration ldapEnum = attribs.getAll();
					while (ldapEnum.hasMoreElements()) {
						Attribute attrib = (Attribute) ldapEnum.next();
						
						String id = attrib.getID();
						Object obj = attrib.get(0);

						if (obj == null) {
							continue;
						}
						
						String s = "";

						if (obj instanceof String) {
							s = (String) obj;
					
							if (id.equalsIgnoreCase(memberAttribute)) {
								NamingEnumeration valuesEnum = attrib.getAll();
								while (valuesEnum.hasMoreElements()) {
									s = valuesEnum.nextElement().toString();
									group.addUniqueValue(s);
								}
							} 
							else {
								if (id.equalsIgnoreCase(loginAttribute)) {
									group.setName(s.toString());
									if (group.getName().equalsIgnoreCase(userName)) {
										found = true;
									}
									
								} 
								else if (id.equalsIgnoreCase(nameAttribute)) {
									group.setDescription(s.toString());
								}
								else if (id.equalsIgnoreCase(emailAttribute)) {
									group.setDn(s.toString());
								}
							}
						} 
					}

					// Returns true at the first entry whose login attribute equals userName,
					// ignoring case. A search with no such entry returns false instead of
					// throwing.
					if(found) {
						dsCtx.close();
						return true;
					}
				}
			}
			  
			dsCtx.close();
			return false;
		
		} catch (CommunicationException ex) {
			// The root cause selects the message: unknown host, TLS handshake failure and refused
			// connection each have their own text, and any other communication failure gets a
			// generic one. Only the handshake case keeps ex as the cause.
			if (ex.getRootCause() != null && ex.getRootCause() instanceof UnknownHostException) {
				throw new VelroniaException(unnamed.StringDecoder.decode("") + ex.getMessage());
			}
			else if (ex.getRootCause() != null && ex.getRootCause() instanceof SSLHandshakeException) {
				throw new VelroniaException(unnamed.StringDecoder.decode("") + ex.getRootCause().getMessage() + unnamed.StringDecoder.decode("") + ex.getMessage(), ex);			
			}
			else if (ex.getRootCause() != null && ex.getRootCause() instanceof ConnectException) {
				throw new VelroniaException(unnamed.StringDecoder.decode("") + ex.getRootCause().getMessage());			
			}
			
			throw new VelroniaException(unnamed.StringDecoder.decode("") + ex.getMessage());
		} catch (NamingException ex) {
			// Any other naming failure, such as a rejected bind, is logged twice at different
			// levels and then rethrown as VelroniaException.
			LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + ex.getMessage());
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + ex.getMessage());
			
			throw new VelroniaException(unnamed.StringDecoder.decode("") + ex.getMessage());
		} 

	}
	
	

    // Fills the user name placeholders of the configured base DN template
    protected String buildFilter(String userName, String memberUid) {
		
		if(baseDn == null) 
			return ""; 
		
		String returnStr;
		
		// The first replacement inserts the escaped user name alone. The second inserts the user
		// name and memberUid joined by fixed text. Escaping both keeps an asterisk, a parenthesis,
		// a backslash or NUL in them from changing the filter's structure.
		returnStr = FileUtil.replace(baseDn, unnamed.StringDecoder.decode(""), escapeFilterValue(userName));
		returnStr = FileUtil.replace(returnStr, unnamed.StringDecoder.decode(""), escapeFilterValue(userName) + unnamed.StringDecoder.decode("") + escapeFilterValue(memberUid));
		return returnStr;
    }

    /**
     * Replaces each filter special character with a backslash and two hex digits, so a*b(c)
     * becomes a\2ab\28c\29. All other characters pass through unchanged, and null comes back as
     * null.
     */
    private static String escapeFilterValue(String value) {
		if (value == null) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
    }

    /**
     * Rdn.escapeValue escapes characters such as comma, plus and equals, so a user name cannot add
     * RDN components to the bind DN. Null passes through.
     */
    private static String escapeRdnValue(String value) {
		return value == null ? value : Rdn.escapeValue(value);
    }
    
	/**
	 * Only null changes, becoming the empty string; an empty input is returned as it is.
	 */
	protected String emptyIfNull(String value) {
		return (value == null || value.isEmpty())?"":value;
	}
	
	/**
	 * Returns a new empty list whatever the arguments are, without opening a connection.
	 */
	@Override
	public List<String[]> listAttributePairs(String strLdapUrl, String userName, String password, String baseDnXxx)
			throws VelroniaException {

		return new ArrayList<String[]>();
		
	}

	/**
	 * Returns null rather than an empty list, so a caller must check the result before iterating
	 * it.
	 */
	@Override
	public List<LdapGroup> findGroups(String baseDn, String domain, String userName, String password, List<LdapGroup2> aliasAddrs) throws VelroniaException {

		return null;
	}

	/**
	 * With a non-empty domain, the bind name is the user name as given, joined to the domain by
	 * fixed text. Otherwise it is rdnAttribute, a separator and the escaped user name. A non-empty
	 * baseDn is appended unless a system property matches a set value, ignoring case.
	 */
	private String buildUserDn(String userName, String domain, String baseDn) {
		if (domain != null && domain.length() > 0) {
			return userName + unnamed.StringDecoder.decode("") + domain;
		} else if(baseDn != null && !baseDn.isEmpty()){
			if(System.getProperty(unnamed.StringDecoder.decode(""), "").equalsIgnoreCase(unnamed.StringDecoder.decode(""))) {
				return rdnAttribute + unnamed.StringDecoder.decode("") + escapeRdnValue(userName);
			}
			else {
				return rdnAttribute + unnamed.StringDecoder.decode("") + escapeRdnValue(userName) + unnamed.StringDecoder.decode("") + baseDn;
			}
		}
		
		return rdnAttribute + unnamed.StringDecoder.decode("") + escapeRdnValue(userName);
	}

	/** 
	 * Creates and returns an LDAP directory context
	 * 
	 * @param strLdapUrl LDAP URL
	 * @param userName (Login name)
	 * @param domain (Directory Service Domain)
	 * @param password password used for the bind, may be null
	 * @param baseDn base DN used to build the bind DN
	 * @return the directory context
	 * @throws NamingException, if it is unable to access LDAP
	 */
	private DirContext createContext(String strLdapUrl, String userName, String domain, String password, String baseDn) throws NamingException {
		
        Properties props = new Properties();
        
        // The socket factory class is registered only when the URL ends with set text and a system
        // property holds a set value. The system property written afterwards applies to the whole
        // JVM.
        if(strLdapUrl.endsWith(unnamed.StringDecoder.decode(""))) {
        	strLdapUrl = "" + strLdapUrl;
            
        	if(System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")).equals(unnamed.StringDecoder.decode(""))) {
                props.put(unnamed.StringDecoder.decode(""), MySSLSocketFactory.class.getName());
                System.setProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
        	}
        }
        else {
        	strLdapUrl = "" + strLdapUrl;
        } 
        String strUserDn = buildUserDn(userName, domain, baseDn);

		props.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		props.put(unnamed.StringDecoder.decode(""), strLdapUrl);
        
        // A null user name, as getRootAttributeValues passes, puts fixed values into these two
        // entries in place of the bind DN.
        if (userName != null) {
            props.put(unnamed.StringDecoder.decode(""), strUserDn);
            props.put(unnamed.StringDecoder.decode(""), "");
		} else {
			props.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
			props.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		}

        // Properties rejects null values, so an unconditional put with a null password would throw
        // NullPointerException.
        if (password != null) {
            props.put(unnamed.StringDecoder.decode(""), password);
        }
       
        LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + userName);
        
        // At debug level the environment is logged through propertiesToString with a mask set.
        // When a system property holds a set value, null is passed in place of that set.
        if(LoggingFW.isDebugEnabled("")) {
            Set<String> maskPasswordSet = new HashSet();
            maskPasswordSet.add(unnamed.StringDecoder.decode(""));
            if(System.getProperty(unnamed.StringDecoder.decode(""), "").equals(unnamed.StringDecoder.decode(""))) {
            	maskPasswordSet = null;
            }
            LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + FileUtil.propertiesToString(props, maskPasswordSet));
        }
        
        // Building the context connects and binds at once, so a bad URL or bad credentials show up
        // here as a NamingException.
        InitialLdapContext ldapContext = new InitialLdapContext(props, null);
        LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + ldapContext.toString());
        return ldapContext;
	}

	/**
	 * Returns null without contacting the directory.
	 */
	@Override
	public List<String> listUserNames(String strLdapUrl, String userName, String password, String baseDnXxx) throws VelroniaException {
		return null;
	}
	
    /**
     * Binds with no user name and no password, then asks the context's own entry for one
     * attribute. Each returned attribute's toString text is split into tokens on fixed delimiters,
     * and every token is added to the list. Any naming failure becomes a VelroniaException that
     * keeps the cause.
     */
    @Override
    public List<String> getRootAttributeValues(String strLdapUrl) throws VelroniaException {
    	DirContext ctx;
    	
		List<String> values = new ArrayList<String>();

    	try {
    		ctx = createContext(strLdapUrl, null, null, null, null);
    		Attributes attrs = ctx.getAttributes("", new String[] {unnamed.StringDecoder.decode("")});
    		
    		NamingEnumeration ne=attrs.getAll();
    		if(ne!=null) {
	    		while (ne.hasMore()) {
	    			Attribute attr=(Attribute)ne.next();
					values.addAll(FileUtil.tokenize(attr.toString(), unnamed.StringDecoder.decode("")));
	    		}
    		}
    	
    	} catch (NamingException e) {
    		throw new VelroniaException(e.getMessage(), e);
    	}
    	
    	return values;
    }

    
    	/**
    	 * Keeps, in search order, the getEmail value of each entry from searchEntries for which it
    	 * is not null.
    	 */
    	@Override
    	public List<String> getDisplayNames(String strLdapUrl, String userName, String password, String baseDnXxx) throws VelroniaException   {
    		
    			List<String> list = new ArrayList<String>();
    			List<LdapGroup2> externalUsers = searchEntries(strLdapUrl, userName, password, baseDnXxx);
    			for (int i = 0; i < externalUsers.size(); i++) {
    				LdapGroup2 user = (LdapGroup2) externalUsers.get(i);
    				if(user.getEmail() != null) {
    					list.add(user.getEmail());
    				}
    			}
    			return list;
    	}
    	
    	/**
    	 * Collects the name field of each entry from searchEntries. When requireEmail is set, an
    	 * entry whose email field is null is logged as a warning-level message and left out.
    	 */
    	@Override
    	public List<String> getLoginNames(String strLdapUrl, String userName, String password, String baseDnXxx, boolean requireEmail) throws VelroniaException   {
    		List<String> list = new ArrayList<String>();
    		List<LdapGroup2> externalUsers = searchEntries(strLdapUrl, userName, password, baseDnXxx);
    		for (int i = 0; i < externalUsers.size(); i++) {
    			LdapGroup2 user = (LdapGroup2) externalUsers.get(i);
    			if(requireEmail && user.email == null) {
    				LoggingFW.log(20000, this, unnamed.StringDecoder.decode("") + user.name + unnamed.StringDecoder.decode(""));
    			} else {
    				list.add(user.name);
    			}
    		}
    		return list;
    	}
    	
	    public void setLoginAttribute(String attribute) {
	    	loginAttribute = attribute;
	    }

	    /**
	     * cn null or empty makes the bind-DN attribute the same as the login attribute, and a null
	     * or empty baseLevel gives an empty filter template. For example, configure("uid", "",
	     * "t") sets rdnAttribute to uid and baseDn to t.
	     */
	    public void configure(String memberAttribution, String cn, String baseLevel) {
	    	loginAttribute = memberAttribution;
	    	if(cn == null || cn.isEmpty()) {
	    		rdnAttribute = memberAttribution;
	    	}
	    	else {
		    	rdnAttribute = cn;
	    	}
	    	if(baseLevel == null || baseLevel.isEmpty()) {
	    		baseDn = "";
	    	}
	    	else {
	    		baseDn = baseLevel;
	    	}

	    }

	    public void setRdnAttribute(String rdnAttribute) {
	    	this.rdnAttribute = rdnAttribute;
	    }


		/**
		 * Binds as loginName, searches under baseDnXxx with the template filled from loginName,
		 * and keeps each result that has a string member-attribute value. Unlike in findUser, the
		 * login value does not have to equal loginName. An unknown host or a TLS handshake failure
		 * is rethrown, but any other communication failure returns the entries collected up to
		 * that point.
		 */
		@Override
		public List<LdapGroup2> searchEntries(String strLdapUrl, String loginName, String password, String baseDnXxx) throws VelroniaException  {
			List<LdapGroup2> entries = new ArrayList<LdapGroup2>();
			
	    	DirContext ctx;
	    	baseDnXxx = emptyIfNull(baseDnXxx);
	    	
	        SearchControls constraints;
	        constraints = new SearchControls();
	        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        
			try {
				ctx = createContext(strLdapUrl, loginName, null, password, baseDnXxx);

		        String strFilter = unnamed.StringDecoder.decode("");
		        strFilter = buildFilter(loginName, "");

		        LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + strFilter + unnamed.StringDecoder.decode("") + baseDnXxx);
		        
		        NamingEnumeration userAttribsEnum = ctx.search(baseDnXxx, strFilter, constraints);
				while (userAttribsEnum.hasMoreElements()) {
					SearchResult result = (SearchResult) userAttribsEnum.next();
					Attributes attribs = result.getAttributes();

					LdapGroup2 group = new LdapGroup2();
					if (attribs != null) {
						boolean found = false;
						
						NamingEnumeration ldapEnum = attribs.getAll();
						while (ldapEnum.hasMoreElements()) {
							Attribute attrib = (Attribute) ldapEnum.next();
							
							String id = attrib.getID();
							Object obj = attrib.get(0);

							if (obj == null) {
								continue;
							}
							
							String attribValue = null;
							String s = "";

							if (obj instanceof String) {
								attribValue = (String) obj;
								s = attribValue;
						
								if (id.equalsIgnoreCase(memberAttribute)) {
									NamingEnumeration valuesEnum = attrib.getAll();
									while (valuesEnum.hasMoreElements()) {
										s = valuesEnum.nextElement().toString();
										
										if(group.email == null) {
											group.email = s;
										}
										else {
											group.addUniqueValue(s);
										}
									}
									// This is the only branch that sets found, so a result without
									// a string member value is not added to the list.
									found = true;
								} 
								else 
									if (id.equalsIgnoreCase(loginAttribute)) {
										group.setName(s.toString());
										
								} else if (id.equalsIgnoreCase(nameAttribute)) {
										group.setDescription(s.toString());
								
								} else if (id.equalsIgnoreCase(emailAttribute)) {
										group.setDn(s.toString());
								}
							}
							else {
								// A value that is not a string is logged with its class name and
								// otherwise ignored.
								LoggingFW.log(10000, "" , unnamed.StringDecoder.decode("") + obj.getClass().getName());
							}
							
						}

						if(found) {
							if(LoggingFW.isDebugEnabled("")) {
								LoggingFW.log(10000, "" 
										, unnamed.StringDecoder.decode("") + group.name + unnamed.StringDecoder.decode("") + group.getEmail());
							}
							entries.add(group);
						}
					}
				}

		        ctx.close();
				return entries;
			
			} catch (CommunicationException ex) {
				if (ex.getRootCause() != null && ex.getRootCause() instanceof UnknownHostException) {
					throw new VelroniaException(unnamed.StringDecoder.decode("") + ex.getMessage());
				}
				else if (ex.getRootCause() != null && ex.getRootCause() instanceof SSLHandshakeException) {
					throw new VelroniaException(unnamed.StringDecoder.decode("") + ex.getRootCause().getMessage() + unnamed.StringDecoder.decode("") + ex.getMessage(), ex);			
				} 
				return entries;
				
			} catch (NamingException ex) { 
				throw new VelroniaException(ex.getMessage(), ex);
			}

		}

}
