package com.velronia.commons.ldap;

import com.velronia.commons.util.FileUtil;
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

/**
 * A wrapper around a JNDI directory context for searching an LDAP server.
 * 
 * Attribute names returned by the server are compared ignoring case. When an attribute has 
 * more than one value, each of the values is processed.
 * 
 */
public class DirectoryClient {

	// Local variables
	private Hashtable<String, String> env;
	private String password;
	private DirContext context;
	private SearchControls searchControls;
	private String baseDn;
	private String bindDn;
	private String filter = "";


	/**
	 * Set the filter to search the LDAP.
	 * 
	 * If this is not set, the empty filter "" is used.
	 * 
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Set the base Dn for the operation.
	 * 
	 */
	public void setBaseDn(String value) {
		baseDn = value;
	}

	/**
	 * Connect to the LDAP URL.
	 * 
	 * Creates the directory context from the environment set up in this class.
	 * 
	 */
	public void connect ()  throws LDAPException {
		try {
			// Connect to the LDAP URL
			context = new InitialDirContext(env);
		} 
		catch (NamingException e) {
			throw new LDAPException(e.toString());
		}
	}


	/**
	 * Stores the first argument under a fixed environment key. The second argument is not used.
	 */
	public void setEnvValue (String key, String value)  {
		env.put(StringDecoder.decode(""), key);
	}


	/**
	 * List all the users from the LDAP.
	 * 
	 * 1. Before calling this method make sure that the baseDn and filter are correctly set 
	 * in this class and may be done using setBaseDn() and setFilter(). 
	 * 
	 * 2. The attribute names returned by the LDAP server are compared ignoring case.  
	 * 
	 * 3. If a search error occurs, the users collected so far are returned.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public Vector<UserEntry> listUsers () throws LDAPException {         
		
		// Build the list of attributes to extract 
		searchControls.setReturningAttributes (new String[] {
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			"",                    StringDecoder.decode(""), StringDecoder.decode(""),			// length: 12
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")} );    

		// Container to return list of all the users 
		Vector<UserEntry> vectorList = new Vector<UserEntry>();

		SearchResult searchResult;
		UserEntry userEntry;
		Attributes attributes;
		Attribute attribute;  
		NamingEnumeration<?> attributeList;  
		try {
			for (attributeList = (new LdapConnection(this, searchControls)).search(filter, baseDn); 
			attributeList != null; ) {

				if (!attributeList.hasMore()) break;

				searchResult = (SearchResult) attributeList.next();   // Go on to the next thing in the list
				attributes   = searchResult.getAttributes();           
				userEntry     = new UserEntry();

				if (attributes != null) {
					for (NamingEnumeration<?> attributeEnum = attributes.getAll(); 
					attributeEnum.hasMoreElements(); 
					 ) {

						attribute = (Attribute) attributeEnum.next();
						String strKey = attribute.getID();
						for (Enumeration<?> values = attribute.getAll(); // For each name, retrieve the values 
						values.hasMoreElements(); ) {
							String strValue = (String) values.nextElement();
							String email;

							// Test the attribute to determine which of the values is being set  
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								userEntry.setLogin(strValue);  
							}

							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								if ((email = normalizeEmail(strValue)) != null)
									userEntry.setMail(email);  
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								userEntry.setFullName(strValue);    
							}
							if (strKey.equalsIgnoreCase("")) {  
								userEntry.setSurname(strValue);        
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								if ((email = normalizeEmail(strValue)) != null)
									userEntry.setAltMail(email);    
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								if ((email = normalizeEmail(strValue)) != null)
									userEntry.setPhone(email);    
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								if ((email = normalizeEmail(strValue)) != null)
									userEntry.setTitle(email);    
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								if ((email = normalizeEmail(strValue)) != null)
									userEntry.setDepartment(email);    
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								userEntry.setCompany(strValue);    
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								userEntry.setManager(strValue);    
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								userEntry.setLocation(strValue);    
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {  
								userEntry.setStatus(strValue);    
							}
						}
					}
					// After all the attributes are set, add this entry to the list
					vectorList.add(userEntry);
				}
			}
		} catch (NamingException e) {
			return vectorList;
		} catch (LDAPException e) {
			throw new LDAPException(e.getMessage());
		}

		return vectorList;
	}

	public void setBindDn(String string) {
		bindDn = string;
	}

	public DirectoryClient() {
		searchControls = new SearchControls();
		env = new Hashtable<String, String>();
		env.put(StringDecoder.decode(""), StringDecoder.decode(""));
		env.put(StringDecoder.decode(""), StringDecoder.decode(""));
		env.put(StringDecoder.decode(""), "");
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setTimeLimit(100);
	}

	/**
	 * List all the contacts from the LDAP.
	 * 
	 * Only entries with a non-empty identifier are returned. If a search error occurs, 
	 * the contacts collected so far are returned.
	 * 
	 */
	public Vector<LdapUserEntry> listContacts () throws LDAPException {

		// Build the list of attributes to extract 
		searchControls.setReturningAttributes (new String[] {
			StringDecoder.decode(""), StringDecoder.decode(""), 
			StringDecoder.decode(""), StringDecoder.decode(""), ""} );

		Vector<LdapUserEntry> vectorList = new Vector<LdapUserEntry>();
		SearchResult searchResult;
		LdapUserEntry userEntry;

		Attributes attributes;
		Attribute attribute;  
		try {
			for (NamingEnumeration<?> attributeList = (new LdapConnection(this, searchControls)).search(filter, baseDn); 
			attributeList != null; ) {

				if (!attributeList.hasMore()) break;

				searchResult = (SearchResult) attributeList.next();   // Go on to the next thing in the list
				attributes   = searchResult.getAttributes();           
				userEntry = new LdapUserEntry();

				if (attributes != null) {
					String strKey;
					for (NamingEnumeration<?> attributeEnum = attributes.getAll(); attributeEnum.hasMoreElements(); ) {
						attribute = (Attribute) attributeEnum.next();
						strKey = attribute.getID();
						for (Enumeration<?> values = attribute.getAll(); values.hasMoreElements(); ) { // For each name, retrieve the values 
							String strValue = (String) values.nextElement();

							// Test the attribute to determine which of the values is being set  
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) userEntry.name = strValue;
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) userEntry.label = strValue;
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) userEntry.description = strValue;
							if (strKey.equalsIgnoreCase(""))                       userEntry.identifier = strValue;
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) userEntry.values.add(strValue);
						}
					}                                   // Complete processing for one object

					if (userEntry.identifier != null && userEntry.identifier.length() > 0)
						vectorList.add(userEntry);
				}
			}
		} catch (NamingException e) {
			return vectorList;
		} catch (LDAPException e) {
			throw new LDAPException(e.getMessage());
		}
		return vectorList;
	}

	public String getBindDn() {
		return bindDn;
	}


	public static void main(String[] args) {
		DirectoryClient directoryClient = new DirectoryClient();
		directoryClient.setSecureUrl(StringDecoder.decode(""));
		directoryClient.setEnvValue(StringDecoder.decode(""), "");
		directoryClient.setLdapProperty("");
		try {
			directoryClient.connect();
			directoryClient.setBaseDn(StringDecoder.decode(""));
			directoryClient.setFilter("");

			//test listContacts
			Vector<LdapUserEntry> arr = directoryClient.listContacts();
			System.out.println(StringDecoder.decode("") + arr.size());
			for (int i=0; i<arr.size(); i++){
				System.out.println(StringDecoder.decode("")+arr.get(i));
			}
			directoryClient.setFilter(StringDecoder.decode(""));
			//test listAcounts
			List<LdapRecord> ldapRecordList = directoryClient.listAccounts();
			for (int i=0; i<arr.size(); i++){
				System.out.println(StringDecoder.decode("")+arr.get(i));
				System.out.println(StringDecoder.decode("")+ldapRecordList.get(i).isMatched());
				System.out.println(StringDecoder.decode("")+ldapRecordList.get(i).extractDomain());
			}
			
		} catch (LDAPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * List all the records matching the current filter.
	 * <p>
	 * A record is returned only if its value, label or name is set. If a search error occurs, 
	 * the records collected so far are returned.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public List<LdapRecord> listAccounts () throws LDAPException {         

		// Build the list of attributes to extract 
		searchControls.setReturningAttributes (new String[] {
			StringDecoder.decode(""), "",   "",   "", 
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")} );    

		List<LdapRecord> vectorList = new ArrayList<LdapRecord>();
		SearchResult searchResult;
		LdapRecord LdapRecord;

		Attributes attributes;
		Attribute attribute;  
		try {
			for (NamingEnumeration<?> attributeList = (new LdapConnection(this, searchControls)).search(filter, baseDn); 
			attributeList != null; ) {

				if (!attributeList.hasMore()) break;

				searchResult = (SearchResult) attributeList.next();   // Go on to the next thing in the list
				attributes   = searchResult.getAttributes();           
				LdapRecord = new LdapRecord();

				if (attributes != null) {
					String strKey;
					for (NamingEnumeration<?> attributeEnum = attributes.getAll(); attributeEnum.hasMoreElements(); ) {
						attribute = (Attribute) attributeEnum.next();
						strKey = attribute.getID();
						for (Enumeration<?> values = attribute.getAll(); values.hasMoreElements(); ) { // For each name, retrieve the values 
							String strValue = (String) values.nextElement();

							// Test the attribute to determine which of the values is being set  
							if (strKey.equalsIgnoreCase("")) 					LdapRecord.value = strValue; 
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) LdapRecord.name = strValue;  
							if (strKey.equalsIgnoreCase(""))                    LdapRecord.label = strValue; 

							// Split the value and add the parts with the matching prefix as members
							if (strKey.equalsIgnoreCase(StringDecoder.decode("")) && strValue != null && !strValue.isEmpty()) {
								try {
									String[] parts = strValue.toString().split(StringDecoder.decode(""));
									for (String s : parts) {
										if (s.toLowerCase().startsWith(StringDecoder.decode("")))
											LdapRecord.addMember (s.substring(3).trim());  
									}
								} catch (Throwable t) {
									LoggingFW.log(40000, this, StringDecoder.decode("")+t.getMessage());
								}
							} 

							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) LdapRecord.addValue(strValue);  
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) LdapRecord.setDn(strValue);

							if (strKey.equalsIgnoreCase(StringDecoder.decode("")) && (strValue = normalizeEmail(strValue)) != null)
								LdapRecord.addName(strValue);
						}
					}                                   // Complete processing for one object

					if (LdapRecord.value != null || LdapRecord.label != null || LdapRecord.name != null)
						vectorList.add(LdapRecord);
				}
			}
		} catch (NamingException e) {
			return vectorList;
		} catch (LDAPException e) {
			throw new LDAPException(e.getMessage());
		}                                   // Return the result
		return vectorList;
	}

	private String normalizeEmail(String str) {
		if (str == null || str.trim().length() == 0)
			return null;
		str = str.toLowerCase();
		if (str.startsWith(StringDecoder.decode("")))      // Drop the prefix up to the separator
			str = str.substring(str.indexOf(StringDecoder.decode("")) + 1);

		try {
			InternetAddress.parse(str, true);
			StringTokenizer st = new StringTokenizer(str, StringDecoder.decode(""));
			if (st.countTokens() < 2)  
				throw new AddressException();
		} 
		catch (AddressException e) {
			str = null;
		}
		return str;
	}

	/**
	 * Returns the environment that was setup to connect to the ldap server. 
	 * 
	 */
	public Hashtable<String, String> getEnvironment() {
		return env;
	}

	/**
	 * List all the groups from the LDAP.
	 * 
	 * If a search error occurs, the groups collected so far are returned.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public Vector<LdapNamedItem> listGroups () throws LDAPException {         

		// Build the list of attributes to extract 
		searchControls.setReturningAttributes (new String[] {"", StringDecoder.decode("")} );    

		Vector<LdapNamedItem> vectorList = new Vector<LdapNamedItem>();
		SearchResult searchResult;
		LdapNamedItem LdapNamedItem;

		Attributes attributes;
		Attribute attribute;  
		try {
			for (NamingEnumeration<?> attributeList = (new LdapConnection(this, searchControls)).search(filter, baseDn); 
			attributeList != null; ) {

				if (!attributeList.hasMore()) break;

				searchResult = (SearchResult) attributeList.next();   // Go on to the next thing in the list
				attributes   = searchResult.getAttributes();           
				LdapNamedItem = new LdapNamedItem();

				if (attributes != null) {
					String strKey;
					for (NamingEnumeration<?> attributeEnum = attributes.getAll(); attributeEnum.hasMoreElements(); ) {
						attribute = (Attribute) attributeEnum.next();
						strKey = attribute.getID();
						for (Enumeration<?> values = attribute.getAll(); values.hasMoreElements(); ) { // For each name, retrieve the values 
							String strValue = (String) values.nextElement();

							// Test the attribute to determine which of the values is being set  
							if (strKey.equalsIgnoreCase("")) {
								LdapNamedItem.setDisplayName(strValue); 
							}
							if (strKey.equalsIgnoreCase(StringDecoder.decode(""))) {
								LdapNamedItem.setCode(strValue);
							}
						}
					}                                   // Complete processing for one object
					vectorList.add(LdapNamedItem);
				}
			}
		} catch (NamingException e) {
			return vectorList;
		} catch (LDAPException e) {
			throw new LDAPException(e.getMessage());
		}                                   // Return the result
		return vectorList;
	}

	public String getBaseDn() {
		return baseDn;
	}

	public String getPassword() {
		return password;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Stores the value under a fixed environment key.
	 */
	public void setLdapProperty (String value) {
		env.put(StringDecoder.decode(""), value); 
	}

	public String envToString() {
		return FileUtil.formatMap(env, (java.util.Set<String>) null);
	}

	public void setPassword(String string) {
		password = string;
	}

	public void close() throws LDAPException {
		try {
			context.close();
		} catch (NamingException e) {
			throw new LDAPException(e.getMessage());
		}
	}

	public void setSecureUrl(String value) {
		if (value == null) return;
		if (value.endsWith(StringDecoder.decode("") )){
			env.put(StringDecoder.decode(""),       "" + value);  

			// Register the custom SSL socket factory while the system property still has its default value
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				env.put(StringDecoder.decode(""), MySSLSocketFactory.class.getName());  
				System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			} 
		} else {
			env.put(StringDecoder.decode(""),       "" + value);
		}
	}
}
