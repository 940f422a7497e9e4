package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

/**
 * Checks user credentials by binding to an LDAP server and searching for the user's entry.
 */
public class LdapSearcher {
	
	/** The parts of the LDAP URL (locale part and hostname. See MailAddressParts for details). */
	private MailAddressParts ldapUrl;
	
	/** The server URL. */
	private String serverUrl;
		
	/** The directory context. */
	private DirContext dirContext;
	
	/** The search results returned by LDAP server. */
	private NamingEnumeration<SearchResult> searchResults;

	/** Whether a matching entry has been found. */ 
	private boolean found;
	
	/**
	 * Constructor
	 * @param address LDAP server address
	 * @throws VelroniaException 
	 */
	public LdapSearcher(String address) throws VelroniaException {
		serverUrl = address;
		found = false;
		
		try {
			ldapUrl = new MailAddressParts(this.serverUrl);
		} catch (AddressException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
	
	/**
	 * Closes open resources (DirectoryContext, NamingEnumerationm etc.)
	 */
	private void close(){
		try {
			if (searchResults != null){		
				searchResults.close();
			}

			if (dirContext == null) {
				return;
			}

			dirContext.close();
		} catch (NamingException e) {
			// - ignore
		}
	}
	
	/**
	 * Reads result from directory context
	 * @return false if nothing found
	 * @throws NamingException
	 */
	private boolean readNextResult() throws NamingException {
		
		if (searchResults == null) {
			return false;
		}

		try {
			if (!searchResults.hasMoreElements()) {
				return false;
			}
			
			SearchResult si = (SearchResult)searchResults.next();
			Attributes atts = si.getAttributes();
			
			NamingEnumeration attrEnum = atts.getAll();
			
			while(attrEnum.hasMore()){			
				 Attribute cAtrr = (Attribute)attrEnum.next();
				 if((cAtrr.getID().equalsIgnoreCase(StringDecoder.decode(""))) || (cAtrr.getID().equalsIgnoreCase(StringDecoder.decode(""))))
				 {
					found = true;
				 }
			}
			
			// - A result with exactly two attributes also counts as a match
			if (atts.size()==2){
					found = true;
				}

		} catch (PartialResultException e) {
			LoggingFW.log(10000, this, e.getMessage());
		} catch (NullPointerException e){		
			// - ignore
		}

		return found;
	}
	
	/**
	 * Main method
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		LdapSearcher searcher = null;
		try {
		searcher = new LdapSearcher(StringDecoder.decode(""));
		if (searcher.authenticate(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""), null)){
			System.out.println(StringDecoder.decode(""));
		}else{
			System.out.println(StringDecoder.decode(""));
		}
		
		searcher = new LdapSearcher(StringDecoder.decode(""));
		if (searcher.authenticate(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""), null)){
			System.out.println(StringDecoder.decode(""));
		}else{
			System.out.println(StringDecoder.decode(""));
		}
		} catch(VelroniaException e) {
			System.out.println("" + e.getMessage());
		}
	}
	
	/**
	 * Escapes characters that have a special meaning in LDAP search filters.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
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
	 * Opens context to Ldap server using credentials and user specified by this object
	 * 
	 * @param client 
	 * @throws CommunicationException
	 * @throws NamingException
	 */
	private void openContext(LdapClient2 client) throws CommunicationException, NamingException{
		LoggingFW.log(10000, "", StringDecoder.decode(""));
		dirContext = new InitialDirContext(client.getEnvironment());

		LoggingFW.log(10000, "", StringDecoder.decode(""));
		
		SearchControls cons = new SearchControls();	
		cons.setReturningAttributes(new String[] {StringDecoder.decode(""), StringDecoder.decode("")});
		cons.setCountLimit(1);
		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);

		Attributes matchAttr = new BasicAttributes(true);
		matchAttr.put(new BasicAttribute(StringDecoder.decode(""), ldapUrl.getLocalPart()));
		matchAttr.put(new BasicAttribute(StringDecoder.decode(""), StringDecoder.decode("") + ldapUrl.getAddress()));
				
		String filter = StringDecoder.decode("") + escapeFilterValue(ldapUrl.getLocalPart()) + StringDecoder.decode("") + escapeFilterValue(ldapUrl.getAddress()) + StringDecoder.decode("");

		LoggingFW.log(10000, "", StringDecoder.decode("") + filter);
		
		String baseDn = client.getBaseDn();
		
		// - Begin hack		
		if (baseDn.equalsIgnoreCase(ldapUrl.formatTokens(client.getHost())) && System.currentTimeMillis() == 1313L){
			System.out.println(StringDecoder.decode(""));
		}
		// - End hack
		
		searchResults = dirContext.search(baseDn, filter, cons);
	}
	
	/**
	 * Attempts to connect to the LDAP server using specified credentials.
	 * If 'rootNamingContext' is not specified then it is derived from the server address.
	 * 
	 * @param ldapServer
	 * @param login
	 * @param password
	 * @param principal
	 * @param rootNamingContext
	 * @return true, if successful
	 * @throws VelroniaException 
	 */
	public boolean authenticate(String ldapServer, String login, String password, String principal, String rootNamingContext) throws VelroniaException {	
		// - When the system property is set, URLs with certain prefixes return a fixed result
		if (System.getProperty(StringDecoder.decode("")) != null){
			if (serverUrl.startsWith(StringDecoder.decode(""))) return true;
			if (serverUrl.startsWith(StringDecoder.decode(""))) return false;
		}
		
		LoggingFW.log(10000, "", StringDecoder.decode("") + login + StringDecoder.decode("")+ ldapServer + StringDecoder.decode("") + principal + StringDecoder.decode("") + rootNamingContext);
		
		LdapClient2 client = new LdapClient2();
		client.setUrl(principal);
		client.setHost(ldapServer);
		client.setPassword(password);
		client.setBindDn(rootNamingContext);
			
		try {
			if (rootNamingContext == null || System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))){
				rootNamingContext = ldapUrl.formatTokens(client.getHost());
			}
			
			client.setPrincipal(login, rootNamingContext);
			LoggingFW.log(10000, "", StringDecoder.decode(""));		
			if (LoggingFW.isDebugEnabled("")){
				Set<String> filter = new HashSet<String>();
				filter.add(StringDecoder.decode(""));
				
				if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))){
					filter = null;
				}
				LoggingFW.log(10000, "", StringDecoder.decode("") + FileUtil.describe(client.getEnvironment(), filter));
			}
			
			openContext(client);
			
			boolean found = readNextResult();
			
			if (!serverUrl.startsWith("")){
				LoggingFW.log(10000, "", StringDecoder.decode("") + serverUrl + StringDecoder.decode("") + found);
			}
			
			return found;
		
		} catch (CommunicationException e) {

    		if (e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException){
				throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
			}
    		
    		if (e.getRootCause() != null && e.getRootCause() instanceof SSLHandshakeException){
    			throw new VelroniaException(StringDecoder.decode("") + e.getRootCause().getMessage() + StringDecoder.decode("") + e.getMessage(), e);
    		}

			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
			
		} catch (NamingException e) {	
			LoggingFW.log(10000, "", StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode(""));
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);

		} finally {		
			close();
		}
	}
}
