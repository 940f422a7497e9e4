/*
 * Reads user, group and contact entries from an LDAP directory through JNDI and turns each search
 * result into a record object. The constructor seeds an environment table and subtree search
 * controls, the setters add the provider URL, principal and credentials, and connect builds an
 * InitialDirContext from that table. Each search method sets which attributes to return on the
 * shared SearchControls, runs the current filter against the current search base through an
 * LdapSession, and copies each attribute value onto a record field chosen by a case-insensitive
 * match on the attribute ID. Filter, search base and controls are instance state, so a caller sets
 * the filter before each search. A NamingException during a search stops it and returns the
 * records collected so far.
 */
package com.velronia.ldap;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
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

public class DirectoryClient {

	/**
	 * Shared by every search. Each search method overwrites the list of returned attributes, while
	 * the scope and time limit set in the constructor stay the same for all searches.
	 */
	private SearchControls	controls;
	private String			searchBase;
	private DirContext		context;
	private String			rootDn;
	private Hashtable<String,String> environment;
	/**
	 * Starts empty and is passed as it is to whichever search runs next.
	 */
	private String 			filter = "";
	private String			hostName;
	
	/**
	 * Builds one Record2 per search result. Single-valued fields keep the last value seen for
	 * their ID, and one ID appends each of its values to record.values. Results without a
	 * non-empty key are not returned.
	 */
	@SuppressWarnings("unchecked")
	public Vector<Record2> searchUsers() throws DirectoryException 
	{
		// Only these attributes come back from the search, so an ID tested below that is not in
		// this list is never filled.
		controls.setReturningAttributes(new String[]{StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""),""});
		Vector<Record2> 		 retVal = new Vector<Record2>();
		NamingEnumeration <SearchResult>enumeration = null;
		try {
			LdapSession ldapSession=new LdapSession(this,controls);
			enumeration = ldapSession.search(filter,searchBase);
			// A null enumeration from the session counts as an empty result.
			while( enumeration != null && enumeration.hasMore())
			{
				SearchResult 	result 		= enumeration.next();
				Attributes 		attributes 	= result.getAttributes();
				Record2 				record 		= new Record2();
				if ( attributes != null )
				{
					NamingEnumeration ne = attributes.getAll();
					for (  ;  ne.hasMoreElements();)
					{
						Attribute attribute = (Attribute) ne.next();
						String id = attribute.getID();
						Enumeration <String> values = (Enumeration<String>) attribute.getAll();
						while( values.hasMoreElements())
						{
							String value = values.nextElement();
							// Each ID is tested separately rather than in an else chain, so a
							// value goes to every field whose ID matches.
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.title=value;
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.raw=value;
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.name=value;
							if ( id.equalsIgnoreCase("") ) record.key = value;
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.values.add(value);
						}
					}
				}
				// A record is kept only when some value set its key. An empty key string drops it
				// just like a missing one.
				if ( record.key != null && record.key.length() > 0 ) retVal.add(record);
			}
		} catch (NamingException e) {
		} catch (DirectoryException de )
		{
			// A DirectoryException from the session is rethrown as a new exception that keeps only
			// its message.
			throw new DirectoryException( de.getMessage());
		}
		return retVal;
	}
	/**
	 * The context is assigned only by connect, so this call depends on a successful connect first.
	 * A NamingException on close comes back as a DirectoryException.
	 */
	public void close() throws DirectoryException
	{
		try {
			context.close();
		} catch (NamingException e) {
			throw new DirectoryException(e.getMessage());
		}
	}
	public String describeEnvironment()
	{
		return FileUtils.mapToString(environment,null);
	}
	/**
	 * Builds one RecipientRecord per result that has attributes. Values for several IDs go through
	 * validateAddress first and are skipped when it returns null. addGroup and addMember collect
	 * values, and the setters keep the last value.
	 */
	@SuppressWarnings("unchecked")
	public Vector<RecipientRecord> searchGroups() throws DirectoryException 
	{
		controls.setReturningAttributes(new String[]{StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""),"",
				StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode("")});
		Vector<RecipientRecord> 		 retVal = new Vector<RecipientRecord>();
		NamingEnumeration <SearchResult>enumeration = null;
		try {
			LdapSession ldapSession=new LdapSession(this,controls);
			enumeration = ldapSession.search(filter,searchBase);
			while( enumeration != null && enumeration.hasMore())
			{
				SearchResult 	result 		= enumeration.next();
				Attributes 		attributes 	= result.getAttributes();
				RecipientRecord		record 		= new RecipientRecord();
				if ( attributes != null )
				{
					NamingEnumeration ne = attributes.getAll();
					for (  ;  ne.hasMoreElements();)
					{
						Attribute attribute = (Attribute) ne.next();
						String id = attribute.getID();
						Enumeration <String> values = (Enumeration<String>) attribute.getAll();
						while( values.hasMoreElements())
						{
							String value = values.nextElement();
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.setName(value);
							// The group value is normalised by validateAddress, so it is stored
							// lower-cased, possibly with a prefix removed, and only when it passes
							// address parsing.
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) { String str = validateAddress(value); if ( str != null ) record.addGroup(str); }
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.setAddress(value);
							if ( id.equalsIgnoreCase("") ) record.setDescription(value);
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) { String str = validateAddress(value); if ( str != null ) record.setOffice(str);}
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) { String str = validateAddress(value); if ( str != null ) record.setEmail(str); }
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) { String str = validateAddress(value); if ( str != null ) record.setCompany(str);}
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) { String str = validateAddress(value); if ( str != null ) record.setDepartment(str);}
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.setTitle(value);
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.addMember(value);
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.setLogin(value);
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.setPhone(value);
						}
					}
					// This add sits inside the null-attributes check, so a result without
					// attributes produces no record. There is no key check here, unlike in
					// searchUsers.
					retVal.add(record);
				}
			}
		} catch (NamingException e) {
		} catch (DirectoryException de )
		{
			throw new DirectoryException( de.getMessage());
		}
		return retVal;
	}
	public String getSearchBase() {
		return searchBase;
	}
	/**
	 * Returns the lower-cased address, or null when it is blank or fails either check. Any
	 * AddressException ends in the same null.
	 */
	private String validateAddress(String address)
	{
		if ( address == null || address.trim().length() == 0 ) return null;
		address = address.toLowerCase();
		// When the prefix is present, everything up to and including the first occurrence of the
		// marker is cut off. If the marker is missing, indexOf gives -1, and -1 + 1 = 0, so
		// substring(0) leaves the string as it was.
		if ( address.startsWith(StringDecoder.decode("")) ) address = address.substring(address.indexOf(StringDecoder.decode(""))+1);

		try {
			// The strict flag makes InternetAddress apply RFC 822 syntax. The parsed result is
			// thrown away, because only a failure matters here.
			InternetAddress.parse(address, true);
			StringTokenizer st = new StringTokenizer( address, StringDecoder.decode(""));
			// An address that passes parsing but splits into fewer than two tokens is rejected
			// through the same exception path.
			if ( st.countTokens() < 2 )throw new AddressException();
		} catch ( AddressException e )
		{
			return null;
		}
		return address;
	}
	/**
	 * Builds one LdapUser per result that has attributes. It is kept only when at least one of
	 * primaryMail, displayName or uid was set. One attribute is split into pieces that can become
	 * notes, and another adds only addresses that pass validateAddress.
	 */
	@SuppressWarnings("unchecked")
	public List<LdapUser> searchContacts() throws DirectoryException 
	{
		controls.setReturningAttributes(new String[]{StringDecoder.decode(""),"","","",StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode("")});
		List<LdapUser > retVal =new ArrayList<LdapUser>();
		NamingEnumeration <SearchResult>enumeration = null;
		try {
			LdapSession ldapSession=new LdapSession(this,controls);
			enumeration = ldapSession.search(filter,searchBase);
			while( enumeration != null && enumeration.hasMore())
			{
			    SearchResult result = enumeration.next();
                Attributes attributes = result.getAttributes();
				LdapUser record = new LdapUser();
				if ( attributes != null )
				{
					NamingEnumeration ne = attributes.getAll();
					for (  ;  ne.hasMoreElements();)
					{
						Attribute attribute = (Attribute) ne.next();
						String id = attribute.getID();
						Enumeration <String> values = (Enumeration<String>) attribute.getAll();
						while( values.hasMoreElements())
						{
							String value = values.nextElement();
							if ( id.equalsIgnoreCase("") ) record.primaryMail = value;
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.uid = value;
							if ( id.equalsIgnoreCase("") ) record.displayName = value;
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) && value != null  && !value.isEmpty() ) 
							{
								try 
								{
									// Each piece that starts with the prefix, checked
									// case-insensitively, becomes a note with its first three
									// characters dropped and the rest trimmed.
									for( String val : value.toString().split(StringDecoder.decode("")))
									{
										if( val.toLowerCase().startsWith(StringDecoder.decode("")))
											record.addNote(val.substring(3).trim());
									}
								} catch (Throwable t )
								{
									LoggingFW.log(40000,this,StringDecoder.decode("")+t.getMessage());
								}
							}
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.addTag(value);
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.setDistinguishedName(value);
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) { String str = validateAddress(value); if (str !=null) record.addMail(str);}
						}
					}
					// An entry with none of the three identifying fields is skipped even though
					// its attributes were read.
					if (  record.primaryMail != null || record.displayName != null || record.uid != null)
						retVal.add(record);
				}
			}
		} catch (NamingException e) {
		} catch (DirectoryException de )
		{
			throw new DirectoryException( de.getMessage());
		}
		return retVal;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	public void setSearchBase(String searchBase) {
		this.searchBase = searchBase;
	}
	/**
	 * The environment is read only when connect runs, so credentials have to be set before
	 * connecting to take effect.
	 */
	public void setCredentials( String credentials )
	{
		environment.put(StringDecoder.decode(""),credentials);
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public Hashtable<String,String> getEnvironment() {
		return environment;
	}
	public String getHostName() {
		return hostName;
	}
	/**
	 * Runs a manual check with fixed settings. It connects, prints the users found with an empty
	 * filter, then switches the filter, searches contacts and prints each user record next to the
	 * contact at the same index. A DirectoryException is printed and ends the run.
	 */
	public static void main(String[] args) 
	{	 
		DirectoryClient ldapClient = new DirectoryClient();
		ldapClient.setProviderUrl(StringDecoder.decode(""));
		ldapClient.setPrincipal(StringDecoder.decode(""),"");
		ldapClient.setCredentials("");

		try {
			ldapClient.connect();
			ldapClient.setSearchBase(StringDecoder.decode(""));
			ldapClient.setFilter("");
			Vector<Record2> records=ldapClient.searchUsers();
System.out.println (StringDecoder.decode("") + records.size());
			for( int i=0;  i< records.size(); i++ ) System.out.println( StringDecoder.decode("") + records.get(i));
			
			ldapClient.setFilter(StringDecoder.decode(""));
			List<LdapUser> contacts = ldapClient.searchContacts();
			for( int i=0;  i< records.size(); i++ ) 
			{
				System.out.println(  StringDecoder.decode("") + records.get(i));
				System.out.println(  StringDecoder.decode("") + contacts.get(i).isMatched());
				System.out.println(  StringDecoder.decode("") + contacts.get(i).getDomain());
			}
		} catch ( DirectoryException de)
		{
			de.printStackTrace();
			return;
		}
		
	}
	/**
	 * Puts three fixed entries into the environment that every connection uses, then sets the
	 * search scope and time limit that all searches share.
	 */
	public DirectoryClient()
	{
		super();

		controls=new SearchControls();
		environment=new Hashtable<String,String>();
		environment.put(StringDecoder.decode(""),StringDecoder.decode(""));
		environment.put(StringDecoder.decode(""),StringDecoder.decode(""));
		environment.put(StringDecoder.decode(""),"");

		// A subtree scope searches the base entry and everything below it, not just its direct
		// children.
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// SearchControls takes the time limit in milliseconds, so each search may run for 100 ms.
		// A value of 0 would mean no limit.
		controls.setTimeLimit(100);
	}
	public void setRootDn(String rootDn) {
		this.rootDn = rootDn;
	}
	public String getRootDn() {
		return rootDn;
	}
	/**
	 * Stores the principal in the environment under a fixed key. The baseDn argument is not stored
	 * here.
	 */
	public void setPrincipal( String principal, String baseDn )
	{
		environment.put(StringDecoder.decode(""),principal);
	}
	/**
	 * Each call creates a new context from the current environment. The NamingException is passed
	 * on through its toString, which includes the exception class as well as the message.
	 */
	public void connect() throws DirectoryException
	{
		try {
			context = new InitialDirContext(environment);
		} catch (NamingException ne) {
			throw new DirectoryException(ne.toString());
		}
	}
	public String getFilter() {
		return filter;
	}
	/**
	 * A null URL is ignored and leaves the environment unchanged. Both branches store the URL
	 * under a key. Only the suffix branch may also register TrustAllSocketFactory.
	 */
	public void setProviderUrl(String providerUrl ) 
	{
		if ( providerUrl == null ) return;
		if (providerUrl.endsWith(StringDecoder.decode("")))
		{
			environment.put(StringDecoder.decode(""),"" + providerUrl);
			// The property is read with a default value, so this test works even when the property
			// is unset. Setting it afterwards is a process-wide change that later calls see here.
			if ( System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode("")))
			{
				environment.put(StringDecoder.decode(""),TrustAllSocketFactory.class.getName());
				System.setProperty(StringDecoder.decode(""),StringDecoder.decode(""));
			}
		} else  environment.put(StringDecoder.decode(""),"" + providerUrl);
	}
	/**
	 * Builds one NameValuePair per result that has attributes, filling its value and name from two
	 * attribute IDs. A pair whose IDs are absent stays unfilled but is still added.
	 */
	@SuppressWarnings("unchecked")
	public Vector<NameValuePair> searchGroupEntries() throws DirectoryException {
		controls.setReturningAttributes(new String[]{"",StringDecoder.decode("")});
		Vector<NameValuePair> retVal = new Vector<NameValuePair>();
		NamingEnumeration <SearchResult>enumeration = null;
		try {
			LdapSession ldapSession=new LdapSession(this,controls);
			enumeration = ldapSession.search(filter,searchBase);
			while( enumeration != null && enumeration.hasMore())
			{
			    SearchResult result = enumeration.next();
                Attributes attributes = result.getAttributes();
				NameValuePair record = new NameValuePair();
				if ( attributes != null )
				{
					NamingEnumeration ne = attributes.getAll();
					for (  ;  ne.hasMoreElements();)
					{
						Attribute attribute = (Attribute) ne.next();
						String id = attribute.getID();
						Enumeration <String> values = (Enumeration<String>) attribute.getAll();
						while( values.hasMoreElements())
						{
							String value = values.nextElement();
							if ( id.equalsIgnoreCase("") ) record.setValue(value);
							if ( id.equalsIgnoreCase(StringDecoder.decode("")) ) record.setName(value);
						}
					}
					retVal.add(record);
				}
			}
		} catch (NamingException e) {
		} catch (DirectoryException de )
		{
			throw new DirectoryException( de.getMessage());
		}
		return retVal;
	}

}
