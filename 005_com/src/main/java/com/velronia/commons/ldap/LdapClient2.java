/*
 * Builds a JNDI environment table through the constructor and setters, opens an InitialDirContext
 * from it in connect(), then runs directory searches with one shared SearchControls and the stored
 * base and filter. The four search methods share one pattern. Each sets the attributes to return,
 * hands itself and the controls to LdapSearcher, and walks every result's attribute values into
 * LdapAccount, LdapGroup, LdapUser or LdapEntry objects. Environment settings must be made before
 * connect() for the context to be created with them. A NamingException partway through a search
 * returns whatever was collected so far rather than failing. main runs the whole sequence once:
 * configure, connect, set filter and base, search.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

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

public class LdapClient2 {

	private String searchBase = "";
	/**
	 * Only setServerUrl and getServerUrl touch this field, so it plays no part in the environment
	 * that connect() uses.
	 */
	private String serverUrl;
	/**
	 * getEnvironment returns this same table, so changes a caller makes through it also shape the
	 * context built by a later connect().
	 */
	private Hashtable<String, String> environment;
	/**
	 * Only stored and returned here; none of the code shown copies it into the environment.
	 */
	private String bindDn;
	private String searchFilter;
	/**
	 * Stays null until connect() succeeds, so close() needs a successful connect() first.
	 */
	private DirContext context;
	/**
	 * Shared by every search: the constructor sets scope and time limit once, and each search
	 * method overwrites the returning-attribute list before it searches.
	 */
	private SearchControls searchControls = new SearchControls();
	
	public void setSearchFilter( String filter) {
		this.searchFilter = filter;
	}
	
	public String getServerUrl() {
		return serverUrl;
	}
	
	public void setSearchBase( String searchBase)  {
		this.searchBase = searchBase;
	}
	
	/**
	 * Stores the key argument as the value of one fixed environment entry whose name comes from
	 * StringDecoder, replacing any earlier value there.
	 */
	public void putEnvironment( String key, String value) {
		this.environment.put( StringDecoder.xorDecode(""), key);
	}
	
	/**
	 * Normalises a candidate address and returns null when it is unusable. Callers treat null as
	 * "skip this value", so the caller's object never sees invalid input.
	 */
	private String validateAddress( String address) {
		if( address == null || address.trim().length() == 0) return null;
		// Lowercasing first makes the prefix test and the returned address case-insensitive.
		address = address.toLowerCase();
		if( address.startsWith( StringDecoder.xorDecode("")) == true) {
			// Keeps only the text after the first marker. If the marker is absent, indexOf gives
			// -1 and -1 + 1 = 0, so the whole string is kept.
			address = address.substring( address.indexOf( StringDecoder.xorDecode("")) + 1);
		}
		
		try {
			// The second argument requests strict parsing, so malformed syntax throws
			// AddressException and ends in the null return below.
			InternetAddress.parse( address, true);
			// A string can parse yet still have fewer than two tokens. Throwing here sends that
			// case down the same null path as a parse failure.
			if( new StringTokenizer( address, StringDecoder.xorDecode("")).countTokens() < 2) {
				throw new AddressException();
			}
		} catch (AddressException e) {
			return null;
		}
		return address;
	}
	
	/*
	 * Terminates connection with the LDAP server.
	 */
	public void close() throws LDAPException {
		// Converts the JNDI failure into LDAPException, keeping only its message.
		try {
			context.close();			
		} catch (NamingException e) {
			throw new LDAPException( e.getMessage());
		}
	}
	
	public String getSearchBase() {
		return this.searchBase;
	}	 
	
	/**
	 * Returns all email addresses.

	 * @return
	 * @throws LDAPException
	 */
	public Vector<LdapAccount> searchEntries() throws LDAPException {
		// Requests two attributes and yields one LdapAccount per result that has attributes, even
		// when neither attribute is present. For multi-valued attributes each value goes to the
		// setter in turn.
		this.searchControls.setReturningAttributes( new String[]{"", StringDecoder.xorDecode("")});
		Vector<LdapAccount> vt = new Vector<LdapAccount>();
		
		LdapSearcher summer = null;
		NamingEnumeration<?> results = null;
		try {
			// Works as a while loop. If the searcher returns null, the loop never runs and an
			// empty vector is returned.
			for( summer = new LdapSearcher( this, this.searchControls), results = summer.search( this.searchBase, this.searchFilter); results != null;) {
				// hasMore can throw NamingException, for example when a limit is reached, which
				// lands in the partial-result catch below.
				if ( results.hasMore() == false) break;
				
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				LdapAccount la = new LdapAccount();
				
		    	// Results with null attributes are skipped entirely and add nothing.
		    	if ( attrs != null )  {
		    		for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMoreElements();)
		    		{
		    			Attribute attr = (Attribute) ae.next();
		    			String attributeID = attr.getID();
		    			for (Enumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
		    				String v = (String) vals.nextElement();
		        			
		        			// IDs are compared case-insensitively, and both tests run for every
		        			// value, so the two checks are independent.
		        			if( attributeID.equalsIgnoreCase("")) {
		        				la.setEmail( v);
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				la.setUserName( v);
		        			}
		        		}
		    		}
		    		vt.add(la);
		    	}
			}

		} catch (NamingException e) {
			// Returns the accounts gathered before the failure instead of propagating it.
			return vt;
		} catch (LDAPException e) {
			throw new LDAPException( e.getMessage());
		}
		return vt;
	}
	
	/**
	 * Constructor
	 */
	public LdapClient2() {
		// Seeds the environment with fixed decoded entries. One has an empty literal value, which
		// the setters and putEnvironment may later overwrite.
		this.environment = new Hashtable<String, String>();
		this.environment.put( StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		this.environment.put( StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        this.environment.put( StringDecoder.xorDecode(""), ""); 
        // Subtree scope makes searches cover the base entry and everything beneath it, not just
        // its direct children.
        this.searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE);
        // The time limit is in milliseconds: 100 ms per search. A value of 0 would mean no limit.
        this.searchControls.setTimeLimit( 100);
	}
	
	public void setBindDn( String bindDn) {
		this.bindDn = bindDn;
	}
	
	/**
	 * Connect to LDAP Server
	 * 
	 * @throws LDAPException
	 */
	public void connect() throws LDAPException {

        try {
        	// The context is built from the environment as it stands at this moment, so settings
        	// must be in place before this call.
        	this.context = new InitialDirContext( this.environment);
        		
		} catch( NamingException e ) {
			// Uses toString rather than getMessage, so the resulting message also carries the
			// exception class name.
			throw new LDAPException( e.toString());
		}
	}

	public String getSearchFilter() {
		return this.searchFilter;
	}
	
	public String getBindDn() {
		return this.bindDn;
	}
	
	/** 
	 * Searches LDAP server for users.
	 * 
	 * @return List of LdapGroup objects
	 * @throws LDAPException
	 */
	public Vector<LdapGroup> searchUsers() throws LDAPException {
		// Five attributes are requested. Every value of the last-tested attribute is appended to
		// ug.emails, while the other fields keep only the last value seen.
		this.searchControls.setReturningAttributes( new String[]{ StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), "", ""});

		Vector<LdapGroup> vt = new Vector<LdapGroup>();
        
		LdapSearcher summer = null;
		NamingEnumeration<?> results = null;
		try {
			for( summer = new LdapSearcher( this, this.searchControls), results = summer.search( this.searchBase, this.searchFilter); results != null;) {
				if ( results.hasMore() == false) break;
				
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				LdapGroup ug = new LdapGroup();
				
		    	if ( attrs != null )  {
		    		for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMoreElements();)
		    		{
		    			Attribute attr = (Attribute) ae.next();
		    			String attributeID = attr.getID();
		    			for (Enumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
		    				String v = (String) vals.nextElement();
		        			
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode( ""))) {
		        				ug.id = v;
		        			}
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode( ""))) {
		        				ug.dn = v;
		        			}
		        			if( attributeID.equalsIgnoreCase( "")) {
		        				ug.cachedName = v;
		        			} 
		        			if( attributeID.equalsIgnoreCase( "")) {
		        				ug.label = v;
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode( ""))) {
		        				ug.emails.add(v);
		        			} 
		        		}
		    		}
		    		
		    		// Groups without a non-empty label are dropped, even if other fields were
		    		// filled.
		    		if( ug.label != null && ug.label.length() > 0) {
		    			vt.add(ug);
		    		}
		    	}
			}
		} catch (NamingException e) {
			return vt;
		} catch (LDAPException e) {
			throw new LDAPException( e.getMessage());
		}
		return vt;
	}

	/**
	 * Searches LDAP server for contacts.
	 * 
	 * @return List of LdapUser objects
	 * @throws LDAPException
	 */
	public List<LdapUser> searchContacts() throws LDAPException {
		// Unlike the other searches, this one returns an ArrayList. Seven attributes are
		// requested, and contacts are kept only if mail, displayName or uid was set.
		this.searchControls.setReturningAttributes( new String[]{ StringDecoder.xorDecode(""), "", "", "", StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")});

		List<LdapUser> vt = new ArrayList<LdapUser>();
		
		LdapSearcher summer = null;
		NamingEnumeration<?> results = null;
		try {
			for( summer = new LdapSearcher( this, this.searchControls), results = summer.search( this.searchBase, this.searchFilter); results != null;) {
				if ( results.hasMore() == false) break;
				
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				LdapUser contact = new LdapUser();
				
		    	if ( attrs != null )  {
		    		for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMoreElements();)
		    		{
		    			Attribute attr = (Attribute) ae.next();
		    			String attributeID = attr.getID();
		    			
		    			for (Enumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
		    				String v = (String) vals.nextElement();
		        			
		        			if( attributeID.equalsIgnoreCase( "")) {
	        					contact.mail = v;
	        				}        			
	        				if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
	        					contact.uid = v;
	        				}
	        				if( attributeID.equalsIgnoreCase( "")) {
	        					contact.displayName = v;
	        				}
	        				// Splits the value on a decoded delimiter. Each piece starting with a
	        				// decoded prefix has its first three characters removed, then is
	        				// trimmed and added as an alias.
	        				if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode("")) && v != null && v.isEmpty() == false) {
	        					try {
	        						String []s1 = v.toString().split( StringDecoder.xorDecode(""));
	        						for( String s2 : s1) {
	        							if( s2.toLowerCase().startsWith( StringDecoder.xorDecode("")) == true) {
	        								contact.addAlias(s2.substring(3).trim());
	        							}
	        						}
	        					} catch( Throwable t) {
	        						// Any failure while parsing one value is logged at level 40000
	        						// and skipped, so one bad value does not abort the search.
	        						LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + t.getMessage());
	        					}
	        				}
	        				if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
	        					contact.addRole(v);
	        				}
	        				if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
	        					contact.setGivenName(v);
	        				}
	        				// The assignment replaces v with the normalised address, so only a
	        				// validated, lowercased address reaches addMail. Invalid values are
	        				// skipped.
	        				if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode("")) && ( v = this.validateAddress(v)) != null) {
	        					contact.addMail(v);
	        				}
		    			}
		    		}
		    		
		    		// An entry with none of these three fields set is discarded.
		    		if( contact.mail != null || contact.displayName != null || contact.uid != null) {
		    			vt.add( contact);
		    		}
		    	}
			}
		} catch (NamingException e) {
			return vt;
		} catch (LDAPException e) {
			throw new LDAPException( e.getMessage());
		}
		return vt;
	}	

	/**
	 * Returns environment of the connection made to LDAP server.
	 * 
	 * @return Environment
	 */
	public Hashtable<String, String> getEnvironment() {
		return this.environment;
	}
	
	/**
	 * Sets LDAP URL (Example: ldap://ldap.netscape.com:389/o=netscape.com
	 * 
	 * @param providerUrl
	 */
	public void setProviderUrl( String providerUrl) {
		
		// A null URL leaves the environment unchanged.
		if( providerUrl == null) return;
		// The suffix test chooses which of the two put calls runs. Either way the URL is stored as
		// given.
		if( providerUrl.endsWith( StringDecoder.xorDecode(""))) {
			this.environment.put( StringDecoder.xorDecode(""), "" + providerUrl);
		} else {
			this.environment.put( StringDecoder.xorDecode(""), "" + providerUrl);
		}
	}
  
	/**
	 * Searches LDAP server for email accounts.  This is to be used in conjunction with the connect() method.
	 * 
	 * @return List of LdapEntry objects.
	 * @throws LDAPException
	 */
	public Vector<LdapEntry> searchAccounts() throws LDAPException {
		
		// Twelve attributes are requested. The group, title, office, mail and department values
		// pass through validateAddress and are dropped when it returns null; the other values are
		// stored as received.
		this.searchControls.setReturningAttributes( new String[]{ "", StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), "", StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")});
						
		Vector<LdapEntry> vt = new Vector<LdapEntry>();
		
		LdapSearcher summer = null;
		NamingEnumeration<?> results = null;
		try {
			for( summer = new LdapSearcher( this, this.searchControls), results = summer.search( this.searchBase, this.searchFilter); results != null;) {
				if ( results.hasMore() == false) break;
				
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				LdapEntry le = new LdapEntry();
				
		    	if ( attrs != null )  {
		    		for (NamingEnumeration<?> ae = attrs.getAll(); ae.hasMoreElements();)
		    		{
		    			Attribute attr = (Attribute) ae.next();
		    			String attributeID = attr.getID();
		    			for (Enumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
		    				String v = (String) vals.nextElement();
		        			
		        			if( attributeID.equalsIgnoreCase( "")) {
		        				le.setUid( v);
		        			}
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				String s = this.validateAddress(v);
		        				if( s != null) {
		        					le.addGroup(s);
		        				}
		        			}
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				le.setDisplayName(v);
		        			} 
		        			if( attributeID.equalsIgnoreCase( "")) {
		        				le.setFirstName(v);
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				String s = this.validateAddress(v);
		        				if( s != null) {
		        					le.setTitle(s);
		        				}
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				String s = this.validateAddress(v);
		        				if( s != null) {
		        					le.setOffice(s);
		        				}
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				String s = this.validateAddress(v);
		        				if( s != null) {
		        					le.setMail(s);
		        				}
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				String s = this.validateAddress(v);
		        				if( s != null) {
		        					le.setDepartment(s);
		        				}
		        			} 
		        			
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				le.setCompany(v);
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				le.addAlias(v);
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				le.setPhone(v);
		        			} 
		        			if( attributeID.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
		        				le.setManager(v);
		        			} 		        			
		        		}
		    		}
		    		// Every result with attributes is added, even if no requested attribute
		    		// matched.
		    		vt.add(le);
		    	}
			}
		} catch (NamingException e) {
			// As in the other searches, returns the entries collected before the naming failure.
			return vt;
		} catch (LDAPException e) {
			throw new LDAPException( e.getMessage());
		}
		return vt;
	}

	public String describeEnvironment() {
		// Delegates formatting of the live environment table to CommonUtil.
		return CommonUtil.mapToString( this.environment, null);
	}

	public void setServerUrl( String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
    public void setSecurityAuthentication( String authenticationType) {
    	// Takes effect only for contexts created by a later connect().
    	this.environment.put( StringDecoder.xorDecode(""), authenticationType);
    }
    
    /**
     * Sets the provider URL, an environment entry and the authentication type, then connects. It
     * searches with one base and prints the group count and each group, switches the base,
     * searches contacts and prints group and contact details side by side.
     */
    public static void main( String[] args) {
    	LdapClient2 c = new LdapClient2();
    	c.setProviderUrl(StringDecoder.xorDecode(""));
    	c.putEnvironment( StringDecoder.xorDecode(""), "");
    	c.setSecurityAuthentication("");
    	try {
    		c.connect();
    		c.setSearchFilter(StringDecoder.xorDecode(""));
    		c.setSearchBase("");
    		Vector<LdapGroup> g = c.searchUsers();
    		System.out.println( StringDecoder.xorDecode("") + g.size());
    		for( int i = 0; i < g.size(); i++) {
    			System.out.println( StringDecoder.xorDecode("") + g.get(i));
    		}
    		
    		c.setSearchBase(StringDecoder.xorDecode(""));
    		List<LdapUser> contacts = c.searchContacts();
    		for( int i = 0; i < g.size(); i++) {
    			System.out.println( StringDecoder.xorDecode("") + g.get(i));
    			System.out.println( StringDecoder.xorDecode("") + contacts.get(i).isFlagged());
    			System.out.println( StringDecoder.xorDecode("") + contacts.get(i).getDomain());
    		}
    	} catch (LDAPException e) {
    		e.printStackTrace();
    	}
    }
}
