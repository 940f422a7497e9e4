package com.velronia.commons.ldap;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class represents the configuration data needed to extract
 * information from an LDAP server via a connection to be authenticated.
 */

public class LdapConfiguration {
	private Hashtable<String, String> env;
	private String root;
	private String baseDN;
	private String searchBase;
	private String searchFilter = "(objectclass=*)";
	private DirContext ctx;
	private SearchControls constraints = new SearchControls();

	public LdapConfiguration() {
		env = new Hashtable<String, String>();
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.referral", "follow"); /** for ignoring PartialResult Exception */
		env.put("java.naming.security.authentication", "simple");

		// Search all the sub_nodes.
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		constraints.setTimeLimit(100);
	}

	/** 
	 * Sets the IP address or the name of the LDAP server. A server name
	 * ending in port 636 is connected over SSL, any other over plain LDAP.
	 * 
	 * @param ldapServerName
	 */
	public void setLdapUrl(String ldapServerName) {
		// Input validation
		if (ldapServerName == null) return;

		if (ldapServerName.endsWith(":636")) {
			String url = "ldaps://" + ldapServerName;
			env.put(Context.PROVIDER_URL, url);
			boolean gullible = System.getProperty("ldap.gullible", "false").equals("true");

			if (gullible) {
				env.put("java.naming.ldap.factory.socket", MySSLSocketFactory.class.getName());

				// Turns off hostname verification for LDAPS connections
				System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
			}
		} else {
			String url = "ldap://" + ldapServerName;
			env.put(Context.PROVIDER_URL, url);
		}
	} /* setLdapUrl */

	/** 
	 * Sets authentication for the LDAP server. Note that the default authentication
	 * type is 'simple'. Other options are Kerberos and GSS_API. Documentation
	 * on these is difficult to find. 
	 * 
	 * Sets the password that would be used while connecting to the LDAP
	 * server for authenticating. For example, for active directory, one 
	 * would want to use the password of the administrator
	 */
	public void setAdministratorPassword(String pwd) {
		env.put(Context.SECURITY_CREDENTIALS, pwd);
	} /* setAdministratorPassword */

	/** 
	 * Sets the identity of the administrator who wishes to connect to the LDAP
	 * server. This configuration is dependent on the LDAP server, on the BASE
	 * sub tree under which the search is supposed to be performed. 
	 * 
	 * For example, for active directory, a user name might look like
	 * CN=Some User,OU=sales,DC=example,DC=com
	 * 
	 */
	public void setAdministratorBase(String adminUser, String base) {
		// The base argument is not used
		env.put(Context.SECURITY_PRINCIPAL, adminUser);
	} /* setAdministratorBase */

	/**
	 * returns the configuration of the data 
	 */
	public Hashtable<String, String> getConfigurationData() {
		return env;
	} /* getConfigurationData */

	public String getConfigDataForDebugging() {
		return TGlob.printMapToString(env, null);
	} /* getConfigDataForDebugging */

	/** 
	 * Sets the root of the sub tree. For a search to be performed for a user 
	 * say John
	 * under an organizational unit like 'sales','example' under the domain component
	 * 'example' and 'com', this should look like:
	 * 		ou=sales,ou=example,dc=example,dc=com
	 *
	 * @param root the 'root' of the tree, as explained above
	 */
	public void setRoot(String root) {
		this.root = root;
	} /* setRoot */

	/**
	 * Gets the root of the sub tree. For a search to be performed for a user 
	 * say John
	 * under an organizational unit like 'sales','example' under the domain component
	 * 'example' and 'com', this should look like:
	 * 		ou=sales,ou=example,dc=example,dc=com
	 *
	 * @return the 'root' of the tree, as explained above
	 */
	public String getRoot() {
		return root;
	} /* getRoot */

	/**
	 * Sets the searchFilter
	 * 
	 * @param filter the search filter
	 */
	public void setSearchFilter(String filter) {
		this.searchFilter = filter;
	} /* setSearchFilter */

	/**
	 * Sets the search base in LDAP representation 
	 * 
	 * @param base the search base DN 
	 */
	public void setSearchBase(String base) {
		this.searchBase = base;		
	} /* setSearchBase */

	/**
	 * Gets the searchFilter 
	 */
	public String getSearchFilter() {
		return this.searchFilter;
	} /* getSearchFilter */

	/**
	 * Gets the search base in LDAP representation 
	 */
	public String getSearchBase() {
		return this.searchBase;		
	} /* getSearchBase */

	/**
	 * Gets all the entities as a ListVector. Additionally evaluates the
	 * following:
	 *  -- whether it is a organizationalPerson
	 *  -- whether it is a user
	 *  -- the email address of the user
	 *  -- the proxyAddress
	 *  -- the organization unit to which the entity belongs to.
	 */
	public List<LdapUser> getUserList() throws LDAPException {

		// Note: distinguishedName for Active Directory should work
		String attrID[] = { "sAMACCOUNTNAME", "sn", "mail", "memberOf", "distinguishedName", "objectClass", "proxyAddresses",  };

		constraints.setReturningAttributes(attrID);

		List<LdapUser> userList = new ArrayList<LdapUser>();	
		BasicSearch search = null;
		try {
			search = new BasicSearch(this, constraints);
			NamingEnumeration<SearchResult> results = search.performSearch(searchFilter, searchBase);

			while (results!=null && results.hasMore()) {
				SearchResult si=(SearchResult)results.next();
				Attributes attrs = si.getAttributes();
				LdapUser user = new LdapUser();				
				if (attrs == null) continue;

				{
					NamingEnumeration<? extends Attribute> ae = attrs.getAll();
					while(ae.hasMoreElements()) { 
						Attribute attr= (Attribute)ae.next();
						String attrId=attr.getID();
						Enumeration<?> vals=attr.getAll();

						while(vals.hasMoreElements()) {
							String temp=(String)vals.nextElement();			
							if (attrId.equalsIgnoreCase("mail")) 
								user.mail = temp;
							if (attrId.equalsIgnoreCase("sAMACCOUNTNAME")) 
								user.userID = temp;
							if (attrId.equalsIgnoreCase("sn")) 
								user.displayName = temp;
							if (attrId.equalsIgnoreCase("memberof")) {
								if (temp != null && !temp.isEmpty()) {
									try {
										// A user may be part of more than one group and hence the
										// member of string may look like:
										// "CN=User Templates,OU=Exchange Delegates,OU=Example
										// Company,DC=users,DC=example,DC=com",
										// "CN=Domain Admins,CN=Users,DC=users,DC=example,DC=com"
										// So lets break it up.						
										String[] individualGroups = temp.toString().split(",");
										for (String token : individualGroups) {
											if (token.toLowerCase().startsWith("cn=")) {															
												String aGroupName = token.substring(3);
												user.addMember( aGroupName.trim() );												
											}
										}
									} catch(Throwable t) {
										LoggingFW.log(40000, this, "Generic error in LdapConfiguration: " + t.getMessage());
									}
								}
							}

							if (attrId.equalsIgnoreCase("objectClass")) 
								user.addObjectClass(temp);							
							if (attrId.equalsIgnoreCase("distinguishedName")) 
								user.setDN(temp);
							// Only valid email addresses are taken from proxyAddresses
							if (attrId.equalsIgnoreCase("proxyAddresses")){
								String email = checkEmail(temp);
								if (email != null) {
									user.setProxyAddress(email);
								}
							} 
						} 
					}
					if (user.mail != null || user.displayName != null || user.userID != null) {
						userList.add(user);
					}
				} 
			} 
			return userList;
		} catch(NamingException e) {
			return userList;
		} catch (LDAPException ex) {
			throw new LDAPException(ex.getMessage());
		}			
	} /* getUserList */



	/**
	 * Gets all the groups in an LDAP directory 
	 * @return the list of distribution groups
	 * @throws LDAPException
	 */
	public Vector<LdapGroup> getGroupsList() throws LDAPException {
		String attrID[] = { "description", "distinguishedName", "member", "cn", "mail"};
		constraints.setReturningAttributes(attrID);

		Vector<LdapGroup> groupList = new Vector<LdapGroup>();
		BasicSearch search = null;
		try {
			search = new BasicSearch(this, constraints);
			NamingEnumeration<SearchResult> results = search.performSearch(searchFilter, searchBase);

			while(results != null && results.hasMore()) {
				SearchResult si = (SearchResult)results.next();
				Attributes attrs = si.getAttributes();
				LdapGroup group = new LdapGroup();

				if (attrs == null) continue;

				{
					NamingEnumeration<? extends Attribute> ae = attrs.getAll();
					while(ae.hasMoreElements()) {
						Attribute attr= (Attribute)ae.next();
						String attrId=attr.getID();
						Enumeration<?> vals=attr.getAll();

						while(vals.hasMoreElements()){
							String temp=(String)vals.nextElement();			
							if (attrId.equalsIgnoreCase("description")) 
								group.description = temp;
							if (attrId.equalsIgnoreCase("distinguishedName")) 
								group.dn = temp;
							if (attrId.equalsIgnoreCase("cn")) 
								group.groupName = temp;
							if (attrId.equalsIgnoreCase("mail")) 
								group.mail = temp;
							if (attrId.equalsIgnoreCase("member")) 
								group.members.add(temp);
						} 
					}
					if (group.mail != null && group.mail.length() > 0) {
						groupList.add(group);
					}
				} 
			}
			return groupList;
		} catch (NamingException e) {
			return groupList;
		} catch (LDAPException ex) {
			throw new LDAPException(ex.getMessage());
		}
	} /* getGroupsList */

	/**
	 * Method to provide a list of organization units
	 */
	public Vector<LdapOrganizationalUnit> getOUList() throws LDAPException{
		String attrID[] = { "name", "distinguishedName" };
		constraints.setReturningAttributes(attrID);
		Vector<LdapOrganizationalUnit> ouList = new Vector<LdapOrganizationalUnit>();
		BasicSearch search = null;
		try{		
			search = new BasicSearch(this ,constraints);
			NamingEnumeration<SearchResult> results = search.performSearch(searchFilter, searchBase);

			while(  results != null && results.hasMore() ){
				SearchResult si = (SearchResult) results.next();
				Attributes attrs = si.getAttributes();
				LdapOrganizationalUnit orgUnit = new LdapOrganizationalUnit();
				if ( attrs != null ) 
				{                   
					NamingEnumeration<? extends Attribute> ae = attrs.getAll();
					while(ae.hasMoreElements()) {
						Attribute attr= (Attribute)ae.next();
						String attrId=attr.getID();
						Enumeration<?> vals=attr.getAll();
						while(vals.hasMoreElements()){
							String temp=(String)vals.nextElement();
							if(attrId.equalsIgnoreCase("name")){
								orgUnit.setOUName(temp);
							}
							if(attrId.equalsIgnoreCase("distinguishedName")){
								orgUnit.setDN(temp);
							}
						} 				      
					}  
					ouList.add(orgUnit);

				}
			}
			return ouList;
		}catch (NamingException e) {
			return ouList;
		} catch (LDAPException ex) {
			throw new LDAPException(ex.getMessage());
		}

	}

	/** 
	 * This method creates an (LDAP) initial context for performing directory
	 * operations.
	 * The initial context will contain additional environment properties
	 * specific to the service provider that are computed and/or obtained from
	 * the file named by java.naming.provider.url in the environment. 
	 * 
	 * @throws LDAPException
	 */
	public void init() throws LDAPException {
		try {
			ctx = new InitialDirContext(env);
		} catch (NamingException ex) {
			throw new LDAPException(ex.toString());
		}	
	} /* init */

	/**
	 * This closes the connection
	 */
	public void close() throws LDAPException {
		try {
			ctx.close();
		} catch (NamingException ex) {
			throw new LDAPException(ex.getMessage());
		}
	} /* close */

	/**
	 * ExchangeServer5.5 - 'customobjects' Information gathering method
	 */
	public Vector<Ex5LdapUser> getEx5CustomUserList() throws LDAPException{
		String attrID[] = { "cn", "proxyAddresses", "rdn", "mail", "rfc822MailBox", "otherMailBox", "textEncodedORAddress", "targetAddress", "owner", "members", "objectClass", "distinguishedName" };
		constraints.setReturningAttributes(attrID);
		Vector<Ex5LdapUser> ex5UserList = new Vector<Ex5LdapUser>();	
		BasicSearch search = null;
		try{		
			search = new BasicSearch(this ,constraints);
			NamingEnumeration<SearchResult> results = search.performSearch(searchFilter, searchBase);

			while( results != null && results.hasMore() ){
				SearchResult si = (SearchResult) results.next();
				Attributes attrs = si.getAttributes();
				Ex5LdapUser ex5User = new Ex5LdapUser();
				if ( attrs != null ) {                   
					NamingEnumeration<? extends Attribute> ae = attrs.getAll();
					while(ae.hasMoreElements()) {
						Attribute attr= (Attribute)ae.next();
						String attrId=attr.getID();
						Enumeration<?> vals=attr.getAll();
						while(vals.hasMoreElements()){
							String temp=(String)vals.nextElement();
							if (attrId.equalsIgnoreCase("cn")) 
								ex5User.setCommonName(temp);
							if(attrId.equalsIgnoreCase("proxyAddresses")){
								String email = checkEmail(temp);
								if(email != null){
									ex5User.setProxyAddress(email);
								}
							}
							if(attrId.equalsIgnoreCase("rdn"))
								ex5User.setRdn(temp);	
							if(attrId.equalsIgnoreCase("mail"))
								ex5User.setMail(temp);
							if(attrId.equalsIgnoreCase("rfc822MailBox")){
								String email = checkEmail(temp);
								if(email != null){
									ex5User.setRfc822MailBox(email);
								}
							}
							if(attrId.equalsIgnoreCase("otherMailBox")){
								String email = checkEmail(temp);
								if(email != null){
									ex5User.setOtherMailBox(email);
								}
							}

							if(attrId.equalsIgnoreCase("textEncodedORAddress")){
								String email = checkEmail(temp);
								if(email != null){
									ex5User.setTextEncodedORAddress(email);
								}
							}
							if(attrId.equalsIgnoreCase("targetAddress")){
								String email = checkEmail(temp);
								if(email != null){
									ex5User.setTargetAddress(email);
								}
							}
							if(attrId.equalsIgnoreCase("owner"))
								ex5User.setOwner(temp);	
							if(attrId.equalsIgnoreCase("members"))
								ex5User.setMembers(temp);	
							if(attrId.equalsIgnoreCase("objectClass"))
								ex5User.setObjectClass(temp);	
							if(attrId.equalsIgnoreCase("distinguishedName"))
								ex5User.setDN(temp);
						}
					}
					ex5UserList.add(ex5User);
				}
			}
			return ex5UserList;		
		}catch (NamingException e) {
			return ex5UserList;
		} catch (LDAPException ex) {
			throw new LDAPException(ex.getMessage());
		}

	}

	/**
	 * returns a valid email string if found
	 * @param email the value to check, optionally prefixed with "smtp:"
	 * @return the lower case email address, or null if it is not valid
	 */
	private String checkEmail(String email){
		//skip if string is empty or null	
		if (email == null || email.trim().length() == 0) 
			return null;
		//convert to lower case
		email = email.toLowerCase();

		//check for smtp
		if(email.startsWith("smtp:"))
			email = email.substring(email.indexOf(":") +1);


		try{
			//use internet address to parse for host name and user name
			InternetAddress.parse(email, true);

			StringTokenizer st = new StringTokenizer(email, "@");

			if(st.countTokens() < 2){
				throw new AddressException();
			}
		}catch(AddressException e){
			return null;
		}
		return email;
	}

	public static void main(String args[]) {
		LdapConfiguration config = new LdapConfiguration();
		config.setLdapUrl("192.168.1.176");
		config.setAdministratorBase("administrator@corp.example", "");
		config.setAdministratorPassword("password");
		try {
			config.init();
			config.setSearchBase("DC=corp,DC=example");
			config.setSearchFilter("(ou=*)");
			Vector<LdapGroup> list = config.getGroupsList();
			System.out.println("US size " + list.size());
			for (int i = 0; i < list.size(); i++) 
				System.out.println("US  is " + list.get(i));
			config.setSearchFilter("(|(&(objectCategory=Person)(objectClass=User))  (objectClass=organizationalPerson))");
			List<LdapUser> userList = config.getUserList();
			for (int i = 0; i < list.size(); i++) {
				System.out.println("email is " + list.get(i));
				System.out.println("org Person is " + userList.get(i).isOrganizationalPerson());
				System.out.println("org Name is " + userList.get(i).getOrgName());
			}
		} catch (LDAPException ex) {
			ex.printStackTrace();
		}		
	} /* main */

	public String getBaseDN() {
		return baseDN;
	} /* getBaseDN */

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	} /* setBaseDN */

} /* LdapConfiguration */
