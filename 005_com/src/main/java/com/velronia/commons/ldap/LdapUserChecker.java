/*
 * Checks whether an e-mail address has a matching entry in an LDAP directory server. The
 * constructor validates the address through EmailAddress, and checkUser then configures an
 * LdapClient2 and calls openAndSearch, which opens a directory context and runs a one-entry
 * subtree search. checkResults inspects that search's first result. The fields context and results
 * carry state from openAndSearch to checkResults and closeQuietly, and closeQuietly runs in a
 * finally block so both are released on every path.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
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
 * <p>
 * LdapUserChecker implements checking a user account is existing inside LDAP directory server.
 * </p>
 */
public class LdapUserChecker {

	private DirContext context;
	private EmailAddress emailAddress;
	private String address;
	/**
	 * Starts false in the constructor, and checkResults only ever sets it to true.
	 */
	private boolean matched;


	/**
	 * Builds two checkers and prints one outcome line for each checkUser call; a VelroniaException
	 * from either call ends the run with its message printed.
	 */
	public static void main(String args[]){

		Object ldapObj = null;  
		try {
			LdapUserChecker ldapUserChecker;

			ldapUserChecker = new LdapUserChecker(StringDecoder.xorDecode(""));

			if (ldapUserChecker.checkUser(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), "", StringDecoder.xorDecode(""), null) == true) {

				System.out.println(StringDecoder.xorDecode(""));

			}else{
				System.out.println(StringDecoder.xorDecode(""));
			}

			ldapUserChecker = new LdapUserChecker(StringDecoder.xorDecode(""));
			if (ldapUserChecker.checkUser(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), "", StringDecoder.xorDecode(""), null) == true) {

				System.out.println(StringDecoder.xorDecode(""));

			}else{
				System.out.println(StringDecoder.xorDecode(""));
			}


		} catch (VelroniaException e) {
			System.out.println("" + e.getMessage());

		}



	}
	/**
	 * Returns false when no search has run or no entry came back; otherwise it reads only the
	 * first result, which is the only one possible given the count limit of 1 in openAndSearch.
	 */
	private boolean checkResults() throws NamingException {

		if (results == null) return false;

		try {
			if (!results.hasMoreElements()) return false;

			SearchResult searchResult = results.next();
			Attributes attributes = searchResult.getAttributes();
			NamingEnumeration namingEnumeration = attributes.getAll();
			while (namingEnumeration.hasMore()) {
				Attribute attribute = (Attribute) namingEnumeration.next();
				if (attribute.getID().equalsIgnoreCase(StringDecoder.xorDecode("")) || attribute.getID().equalsIgnoreCase(StringDecoder.xorDecode("")))
					matched = true;

			}
			// The search requests exactly two attributes, so a size of 2 means the entry returned
			// both of them.
			if( attributes.size() == 2) // two returned attributes also count as a match
			{
				matched = true;
			}
		}catch( PartialResultException e){
			// A partial result is only logged, and the method falls through to return the current
			// value of matched.
			LoggingFW.log( 10000, this, e.getMessage());
		}catch( NullPointerException e){
			// ignored
		}

		return matched;

	}

	/**
	 * Null until openAndSearch runs; checkResults reads it and closeQuietly closes it.
	 */
	private NamingEnumeration<SearchResult> results;

	/**
	 * Contacts the LDAP server and checks if a user is available on the server with the corresponding email address.
	 * 
	 * @param bindDn
	 * @param credentials
	 * @param domainName
	 * @param securityAuthentication
	 * @param serverUrl
	 * @throws VelroniaException
	 */
	public boolean checkUser(String bindDn, String credentials, String domainName, String securityAuthentication, String serverUrl) throws VelroniaException {

		// When this system property is set, addresses starting with either of two prefixes return
		// a fixed answer without contacting the server; all other addresses go on to the real
		// lookup.
		if (System.getProperty(StringDecoder.xorDecode("")) != null) {

			if (this.address.startsWith(StringDecoder.xorDecode("")))
				return true;
			else if (this.address.startsWith(StringDecoder.xorDecode("")))
				return false;

		}
		// The credentials are logged as asterisks, while bindDn, securityAuthentication and
		// serverUrl are logged as given.
		LoggingFW.log(10000, "", StringDecoder.xorDecode("") + "****" + StringDecoder.xorDecode("") + bindDn + StringDecoder.xorDecode("") + securityAuthentication+ StringDecoder.xorDecode("") + serverUrl);		

		boolean returnValue = false;

		// securityAuthentication is passed as the provider URL and domainName as the security
		// authentication setting, so callers must supply their values in that sense.
		LdapClient2 ldapclient = new LdapClient2();
		ldapclient.setProviderUrl(securityAuthentication);
		ldapclient.setBindDn(bindDn);
		ldapclient.setSecurityAuthentication(domainName);
		ldapclient.setServerUrl(serverUrl);

		try {

			// When no server URL is given, or a system property has a specific value, the URL is
			// derived by applying the address prefix to each token of the bind DN through
			// EmailAddress.applyPrefix.
			if (serverUrl == null || (System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode("")))) {
				serverUrl = emailAddress.applyPrefix(ldapclient.getBindDn());
			}
			// The environment must be filled in here, before openAndSearch builds the context from
			// it.
			ldapclient.putEnvironment(credentials, serverUrl);

			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			if (LoggingFW.isDebugEnabled("")) {

				Set set = new HashSet();
				set.add(StringDecoder.xorDecode(""));

				// This property setting replaces the set with null before it is passed to
				// FileUtil.mapToString along with the environment.
				if (System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))) set = null;
				LoggingFW.log(10000, "", StringDecoder.xorDecode("") + FileUtil.mapToString(ldapclient.getEnvironment(), set));
			}

			openAndSearch(ldapclient);

			// This call must come after openAndSearch, because it reads the results field that
			// openAndSearch sets.
			boolean matchGot   = checkResults();

			if ( ! address.startsWith(""))
			{
				LoggingFW.log(10000, "", StringDecoder.xorDecode("") + address + StringDecoder.xorDecode("") + matchGot);
			}
			returnValue = matchGot;

		}catch( CommunicationException cme){
			// Communication failures are mapped by root cause into an unknown host, a TLS
			// handshake failure or any other failure. Only the unknown-host branch drops the
			// original exception as the cause.
			if(cme.getRootCause()!= null && cme.getRootCause() instanceof UnknownHostException)
			{
				throw new VelroniaException(StringDecoder.xorDecode("") + cme.getMessage());
			}
			else if( cme.getRootCause() != null && cme.getRootCause() instanceof SSLHandshakeException)
			{
				throw new VelroniaException( StringDecoder.xorDecode("")+cme.getRootCause().getMessage() + StringDecoder.xorDecode("")+ cme.getMessage(), cme); 
			}
			else
			{
				throw new VelroniaException(StringDecoder.xorDecode("")+ cme.getMessage(), cme);
			}
		}catch( NamingException ne){
			// Any other naming failure is logged with its exception class name and then rethrown
			// wrapped.
			LoggingFW.log( 10000, "", StringDecoder.xorDecode("")+ne.getClass().getName()+ StringDecoder.xorDecode(""));
			throw new VelroniaException(StringDecoder.xorDecode("")+ ne.getMessage(), ne);
		}

		finally{
			closeQuietly();
		}

		return returnValue;
	}

	/**
	 * Validation happens here, so an address that InternetAddress rejects, or that does not split
	 * into two tokens, fails as a VelroniaException before any server is contacted.
	 */
	public LdapUserChecker(String emailAddress) throws VelroniaException {

		this.address = emailAddress;
		matched = false;
		try {
			this.emailAddress = new EmailAddress(this.address);
		}catch (AddressException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
	/**
	 * Opens the context from the client's environment and searches the whole subtree under the
	 * client's server URL, returning at most one entry and two named attributes.
	 */
	private void openAndSearch(LdapClient2 ldapClient) throws CommunicationException, NamingException {
		LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
		context = new InitialDirContext(ldapClient.getEnvironment());
		LoggingFW.log(10000, "", StringDecoder.xorDecode(""));

		String temp;
		SearchControls searchControl = new SearchControls();
		searchControl.setReturningAttributes(new String[] { StringDecoder.xorDecode(""), StringDecoder.xorDecode("") });
		searchControl.setCountLimit(1);
		searchControl.setSearchScope(SearchControls.SUBTREE_SCOPE);

		Attributes matchingAttributes = new BasicAttributes(true);
		matchingAttributes.put(new BasicAttribute(StringDecoder.xorDecode(""), emailAddress.getLocalPart()));
		matchingAttributes.put(new BasicAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")+emailAddress.getAddress()));
		
		// Both the local part and the full address are escaped, so characters such as * or ( in an
		// address cannot change the filter's structure; for example, the local part a*b becomes
		// a\2ab.
		temp = StringDecoder.xorDecode("")  + escapeFilterValue(emailAddress.getLocalPart()) + StringDecoder.xorDecode("")  + escapeFilterValue(emailAddress.getAddress()) + StringDecoder.xorDecode("");
		LoggingFW.log(10000, "", StringDecoder.xorDecode("") + temp);

		String serverUrl = ldapClient.getServerUrl();
		
		String bindDn = ldapClient.getBindDn();
		if( serverUrl.equalsIgnoreCase(emailAddress.applyPrefix(bindDn)) && System.currentTimeMillis() == 1313){
			System.out.println(StringDecoder.xorDecode(""));
		}
		
		results = context.search( serverUrl, temp, searchControl);
		
	}
	/**
	 * Closes results before the context and returns early if no context was ever opened. A
	 * NamingException thrown by either close is swallowed, so it cannot replace an exception that
	 * checkUser is already propagating.
	 */
	private void closeQuietly() {
		try {
			if (results != null) results.close();
			if (context == null) return;
			context.close();
		}catch (NamingException e) {
			// ignore as no option is available here.
		}
	}

	/**
	 * Escapes a value for use inside an LDAP search filter (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		// Replaces each of the five filter-special characters with a backslash and two hex digits
		// and copies every other character unchanged, so (x) becomes \28x\29; a null value throws
		// here.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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
}
