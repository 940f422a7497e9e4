/*
 * Builds a JNDI environment table, opens a directory context from it, and runs subtree searches
 * through GenericLdapService using the current filter and base DN. Each search turns every
 * result's attributes into LdapEntry, LdapNameHolder, LdapGroup2 or LdapGroup objects. The URL,
 * principal and password setters fill the environment, which connect reads when it builds the
 * InitialDirContext, so they must be called before connect. One SearchControls instance is shared
 * by all searches; each search overwrites its returning-attribute list before querying. A
 * NamingException during a search returns the results gathered so far, while an LDAPException is
 * rethrown with the same message.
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

/**
 *	LDAP Client class based on J2SE API 
 */

public class LdapClient2 {
	/**
	 * Stays null until connect succeeds, so close called before a successful connect throws
	 * NullPointerException.
	 */
	private DirContext context;
	/**
	 * Shared by every search method: scope and time limit are set once in the constructor, but
	 * each search replaces the returning attributes.
	 */
	private SearchControls controls;
	private Hashtable<String, String> environment;
	private String filter = "";
	private String baseDn;
	private String host;
	private String bindDn;
	private String serverUrl;
	
	/**
	 * Seeds three fixed environment entries, then sets subtree scope and a 100 millisecond time
	 * limit, which SearchControls measures in milliseconds.
	 */
	public LdapClient2() {
		controls = new SearchControls();
		environment = new Hashtable<String, String>();
		environment.put(StringDecoder.decode(""), StringDecoder.decode("") );
		environment.put(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
		environment.put(StringDecoder.decode(""), ""); //$NON-NLS-1$
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setTimeLimit(100);
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFilter() {
		return filter;
	}

	public void setBaseDn( String baseDn  ) {
		this.baseDn = baseDn;
	}

	public String getBaseDn() {
		return baseDn;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	public void setBindDn(String bindDn) {
		this.bindDn = bindDn;
	}
	
	public String getBindDn() {
		return this.bindDn;
	}

	/**
	 * Only the first argument is stored in the environment.
	 */
	public void setPrincipal(String principal, String ignoredValue) {
		environment.put(StringDecoder.decode(""), principal );
	}

	public void setPassword(String credentials) {
		environment.put(StringDecoder.decode(""), credentials );
	}

	/**
	 * A null URL leaves the environment untouched. A URL ending in the configured suffix also
	 * checks a system property, read with a default. When it matches, MySSLSocketFactory's class
	 * name is stored as an environment value and another system property is set.
	 */
	public void setUrl(String url) {
		if ( null== url) return ; 
		if ( url.endsWith( StringDecoder.decode("") )){
			environment.put( StringDecoder.decode(""), ""+url);
			if ( System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ).equals( StringDecoder.decode("")) ) {
				environment.put( StringDecoder.decode(""), MySSLSocketFactory.class.getName() );
				System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

			}
		}
		else { 
			environment.put( StringDecoder.decode(""), ""+url );
		}
	}

	/**
	 * Builds a new InitialDirContext from the current environment, so later environment changes
	 * need another connect. The NamingException's toString, which includes its class name, becomes
	 * the LDAPException message.
	 */
	public void connect() throws LDAPException  {
		try {
			context = new InitialDirContext( environment );
		}
		catch( NamingException nex ) {
			throw new LDAPException( nex.toString() );
		}
	}

	/**
	 * Unlike connect, this wraps only the NamingException's message.
	 */
	public void close() throws LDAPException {
		try {
			context.close();
		}
		catch( NamingException nex ) {
			throw new LDAPException( nex.getMessage() );
		}
	}

	/**
	 * Sample run: configure, connect, search persons and print the count and each result, then
	 * search groups and print each one's active flag and first RDN value.
	 */
	public static void main(String args[]) {
	    LdapClient2 client = new LdapClient2();
	    client.setUrl(StringDecoder.decode(""));
	    client.setPrincipal(StringDecoder.decode(""), "");
	    client.setPassword("");
	    try {
	    	client.connect();
	    	client.setBaseDn(StringDecoder.decode(""));
	        client.setFilter("");
	        Vector vector = client.searchPersons();
	        System.out.println(StringDecoder.decode("")+vector.size());

	        StringBuffer strbuf;
	        for (int i = 0; i < vector.size(); i++) {
	        	strbuf = new StringBuffer(StringDecoder.decode(""));
	            strbuf.append(vector.get(i));
	            System.out.println(strbuf.toString());
	        }

	        client.setFilter(StringDecoder.decode(""));
	        List list = client.searchGroups();
	        for (int i = 0; i < vector.size(); i++) {
	        	strbuf = new StringBuffer(StringDecoder.decode("")); //$NON-NLS-1$
	            strbuf.append(vector.get(i));
	            System.out.println(strbuf.toString());
	        	strbuf = new StringBuffer(StringDecoder.decode("")); //$NON-NLS-1$
	            strbuf.append(((LdapGroup2) list.get(i)).isActive());
	            System.out.println(strbuf.toString());
	        	strbuf = new StringBuffer(StringDecoder.decode("")); //$NON-NLS-1$
	            strbuf.append(((LdapGroup2) list.get(i)).getFirstRdnValue());
	            System.out.println(strbuf.toString());
	        }
	        
	    }catch (LDAPException ldapexception) {
	    	ldapexception.printStackTrace();
	    }
  	}

	/**
	 * Renders the whole environment table through FileUtil.mapToString, so any stored principal
	 * and password appear in the result.
	 */
	public String toEnvironmentString() {
		return FileUtil.mapToString(environment, null);
	}

	/**
	 * Searches with the current base and filter and returns one entry per result
	 * @return the entries found
	 */
	public Vector<LdapEntry>  searchUsers( )  throws LDAPException {
		// Every result with a non-null attribute set yields one entry, even when none of its
		// attributes matches a known id.
		Vector<LdapEntry> list = new Vector<LdapEntry>();
		// On a naming error, return the entries collected so far
		String groups [] = {
			StringDecoder.decode(""), // $NON-NLS-1$ 
			StringDecoder.decode(""), 
			StringDecoder.decode(""), 
			"", //$NON-NLS-1$ 
			StringDecoder.decode(""), 
			StringDecoder.decode(""), 
			StringDecoder.decode(""), 
			StringDecoder.decode(""), 
			StringDecoder.decode(""), 
			StringDecoder.decode(""), 
			StringDecoder.decode(""), 
			StringDecoder.decode("")
			
		}; 
		// Twelve attribute ids, one of them empty, limit what the server returns for this search
		// only.
		controls.setReturningAttributes(groups);
		NamingEnumeration answers = null ; 
		try {
			// A new service is created on every call and given this client and the shared
			// controls.
			GenericLdapService provider = new GenericLdapService(this, controls);

			answers  = provider.search(filter, baseDn ); 
			// A null enumeration means no results, and the empty list is returned.
			while( answers != null && answers.hasMore() ) {
				SearchResult sr = (SearchResult) answers.next();
				Attributes attrs = sr.getAttributes();
				LdapEntry entry = new LdapEntry();
	
				if( attrs != null ) {
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements(); ) {
						Attribute attr = (Attribute)ae.next();
						String attrId = attr.getID();
						// Every value of every attribute is visited. For a multi-valued attribute,
						// set methods keep the last value, while addAlias and addGroup collect
						// them all.
						for (Enumeration vals = attr.getAll(); vals.hasMoreElements(); ) {
							String thisVal = (String)vals.nextElement() ;
							
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.setOffice( thisVal);
							}

							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								// Values that parseMailAddress rejects are skipped and do not
								// reach the entry.
								String mailValue = parseMailAddress( thisVal ); 
								if ( mailValue != null ) {
									entry.addAlias( mailValue );
								}
							}
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.setTitle( thisVal);
							}
							if ( attrId.equalsIgnoreCase("")) {
								entry.setPhone( thisVal );
							}

							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								String mailValue = parseMailAddress( thisVal ); 
								if ( mailValue != null ) {
									entry.setLocation( mailValue );
								}
							}
					
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								String mailValue = parseMailAddress( thisVal ); 
								if ( mailValue != null ) {
									entry.setUid( mailValue );
								}
							}

							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								String mailValue = parseMailAddress( thisVal ); 
								if ( mailValue != null ) {
									entry.setCommonName( mailValue );
								}
							}
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								String mailValue = parseMailAddress( thisVal ); 
								if ( mailValue != null ) {
									entry.setMail( mailValue );
								}
							}

							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.setDisplayName( thisVal);
							}
							
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.addGroup( thisVal);
							}

							if (attrId.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.setDepartment( thisVal);
							}

							if (attrId.equalsIgnoreCase(StringDecoder.decode(""))) {
								entry.setManager( thisVal);
							}

						}
					}
					list.add( entry );

				}
			}
		}	
		catch( NamingException nex ) {
			// Partial results are returned, so a failed search cannot be told apart from one with
			// fewer matches.
			return list ; 
		}
		catch( LDAPException le) {
			throw new LDAPException( le.getMessage() );
		}

		return list ; 
	}

	/**
	 * Searches with the current base and filter and returns one name holder per result
	 * @return the name holders found
	 */
	public Vector<LdapNameHolder>  searchContacts( )  throws LDAPException {
		// Returns one holder per result with non-null attributes, whether or not it has a display
		// name or uid.
		Vector<LdapNameHolder> list = new Vector<LdapNameHolder>();
		// On a naming error, return the entries collected so far
		String groups [] = { "", StringDecoder.decode("") }; 
		controls.setReturningAttributes(groups);
		NamingEnumeration answers = null ; 
		try {
			GenericLdapService provider = new GenericLdapService(this, controls);

			answers  = provider.search(filter, baseDn ); 
			while( answers != null && answers.hasMore() ) {
				SearchResult sr = (SearchResult) answers.next();
				Attributes attrs = sr.getAttributes();
				LdapNameHolder holder = new LdapNameHolder();
	
				if( attrs != null ) {
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements(); ) {
						Attribute attr = (Attribute)ae.next();
						String attrId = attr.getID();
						for (Enumeration vals = attr.getAll(); vals.hasMoreElements(); ) {
							String thisVal = (String)vals.nextElement() ;
							if ( attrId.equalsIgnoreCase("")){
								holder.setDisplayName( thisVal );
							}
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								holder.setUid( thisVal );
							}
							
						}
					}
					list.add( holder );

				}
			}
		}	
		catch( NamingException nex ) {
			return list ; 
		}
		catch( LDAPException le) {
			throw new LDAPException( le.getMessage() );
		}

		return list ; 
	}
	
	
	/**
	 * Searches with the current base and filter and returns the groups found.
	 * A group is only kept when it has an email, a description or a name.
	 * @return the groups found
	 */
	public List<LdapGroup2 >  searchGroups(   )  throws LDAPException {
		// Seven attribute ids are requested, three of them empty strings.
		List<LdapGroup2 > list = new ArrayList<LdapGroup2 >();
		// On a naming error, return the entries collected so far
		String groups [] = {
				StringDecoder.decode(""), // $NON-NLS-1$ 
				"", 
				"", 
				"", 
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 
				StringDecoder.decode("")
			}; 
		controls.setReturningAttributes(groups);

		NamingEnumeration answers = null ; 
		try {
			GenericLdapService provider = new GenericLdapService(this, controls);

			answers  = provider.search(filter, baseDn ); 
			while( answers != null && answers.hasMore() ) {
				SearchResult sr = (SearchResult) answers.next();
				Attributes attrs = sr.getAttributes();
				LdapGroup2  entry = new LdapGroup2();
	
				if( attrs != null ) {
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements(); ) {
						Attribute attr = (Attribute)ae.next();
						String attrId = attr.getID();
						for (Enumeration vals = attr.getAll(); vals.hasMoreElements(); ) {
							String thisVal = (String)vals.nextElement() ;
							
							if ( attrId.equalsIgnoreCase("")){
								entry.setEmail( thisVal);
							}
							
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								entry.setName( thisVal);
							}
							
							if ( attrId.equalsIgnoreCase("")){
								entry.setDescription( thisVal);
							}

							if ( attrId.equalsIgnoreCase(StringDecoder.decode("")) && thisVal != null && ! thisVal.isEmpty() ) {
								// Split the value and add each matching part, minus its three-character prefix, as a member
								try {
									// Given a 12-character part that matches, substring(3) keeps
									// characters 3 to 11, and trim then removes surrounding
									// spaces.
									String [] members = thisVal.toString().split(StringDecoder.decode(""));	
									for( String member : members ) {
										if( member.toLowerCase().startsWith(StringDecoder.decode("")) ) {
											entry.addMember( member.substring( 3 ).trim());
										}
									}
								} catch ( Throwable tx) {
									// Any failure while splitting is logged at level 40000.
									// Processing then continues with the next value, keeping the
									// members already added.
									LoggingFW.log(40000, this, StringDecoder.decode("")+ tx.getMessage());
								}
							}
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								// addAttributeValue may also set the group's active flag.
								entry.addAttributeValue( thisVal );
							}
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								entry.setDn( thisVal);
							}
							
							// Only values that pass parseMailAddress go into the group's
							// unique-value set.
							if ( attrId.equalsIgnoreCase(StringDecoder.decode("")) ){
								String mailValue = parseMailAddress(thisVal);
								if ( mailValue != null ) {
									entry.addUniqueValue(mailValue);
								}
							}
						}						
					}
					// A result whose attributes set none of email, description or name is dropped.
					if ( entry.getEmail() != null || entry.getDescription() != null || entry.getName() != null ) list.add( entry );
				}
			}
		}	
		catch( NamingException nex ) {
			return list ; 
		}
		catch( LDAPException le) {
			throw new LDAPException( le.getMessage()  );
		}

		return list ; 
	}

	/**
	 * Searches with the current base and filter and returns the results
	 * that have a parent DN.
	 * @return the results found
	 */
	public Vector<LdapGroup>  searchPersons( )  throws LDAPException {
		// Builds LdapGroup objects by writing their fields directly rather than through setters.
		Vector<LdapGroup> list = new Vector<LdapGroup>();
		// On a naming error, return the entries collected so far
		String groups [] = {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), "" }; 
		controls.setReturningAttributes(groups );
		NamingEnumeration answers = null ; 
		try {
			GenericLdapService provider = new GenericLdapService(this, controls);

			answers  = provider.search(filter, baseDn ); 
			while( answers != null && answers.hasMore() ) {
				SearchResult sr = (SearchResult) answers.next();
				Attributes attrs = sr.getAttributes();
				LdapGroup group = new LdapGroup();
	
				if( attrs != null ) {
					for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements(); ) {
						Attribute attr = (Attribute)ae.next();
						String attrId = attr.getID();
						for (Enumeration vals = attr.getAll(); vals.hasMoreElements(); ) {
							String thisVal = (String)vals.nextElement() ;
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								group.displayName = thisVal ;
							}
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								group.dn = thisVal ;
							}
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								group.groupName = thisVal ;
							}
							if ( attrId.equalsIgnoreCase("")){
								group.parentDn = thisVal ;
							}
							if ( attrId.equalsIgnoreCase(StringDecoder.decode(""))){
								group.members.add( thisVal) ;
							}
						}
					}
					// Only results with a non-empty parent DN are kept. A result whose parent-DN
					// attribute is missing or empty is discarded.
					if (  group.parentDn != null && group.parentDn.length() > 0 ) list.add( group);

				}
			}
		}	
		catch( NamingException nex ) {
			return list ; 
		}
		catch( LDAPException le) {
			throw new LDAPException( le.getMessage()  );
		}

		return list ; 
	}
	
	/**
	 * Returns the live table, so changes made by callers take effect at the next connect.
	 */
	public Hashtable<String, String> getEnvironment(){
		return environment;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl( String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void putEnvironment( String key, String value) {
		this.environment.put( StringDecoder.xorDecode(""), key);
	}

	/**
	 * Sets LDAP URL (Example: ldap://ldap.netscape.com:389/o=netscape.com
	 * 
	 * @param providerUrl
	 */
	public void setProviderUrl( String providerUrl) {
		
		// A null URL is ignored.
		if( providerUrl == null) return;
		// The suffix test chooses which configured key receives the URL. In both cases the URL is
		// stored as its string form.
		if( providerUrl.endsWith( StringDecoder.xorDecode(""))) {
			this.environment.put( StringDecoder.xorDecode(""), "" + providerUrl);
		} else {
			this.environment.put( StringDecoder.xorDecode(""), "" + providerUrl);
		}
	}

	/**
	 * Stored in the environment, so it takes effect only at the next connect.
	 */
	public void setSecurityAuthentication( String authenticationType) {
		this.environment.put( StringDecoder.xorDecode(""), authenticationType);
	}

	/**
	 * Returns the lower-cased value when it passes both checks, or null when the value is null,
	 * blank or invalid.
	 */
	private String parseMailAddress( String mailValue ) {
		if ( mailValue == null || mailValue.trim().length() == 0 ) {
			return null ; 
		}
		mailValue = mailValue.toLowerCase();
		// Drop any leading text up to the marker
		if ( mailValue.startsWith( StringDecoder.decode("") ) ) {
			// If the marker is absent, indexOf gives -1 and substring(0) keeps the whole string.
			// Otherwise the text up to and including the marker's first character is cut off.
			mailValue = mailValue.substring( mailValue.indexOf(StringDecoder.decode(""))+1 );
		}
		try {
			// Strict parsing throws AddressException on bad syntax. The parsed result is not kept;
			// only the exception matters.
			InternetAddress.parse( mailValue, true );
			StringTokenizer strTok = new StringTokenizer( mailValue, StringDecoder.decode("") );
			// A value that splits into fewer than two tokens on the configured delimiters is
			// rejected the same way as a syntax error. For example, a value with no delimiter
			// gives one token and returns null.
			if ( strTok.countTokens() < 2 ) throw new AddressException();
			
		} catch ( AddressException ax){ 
			return null ; 
		}
		
		return mailValue;
		
	}

}
