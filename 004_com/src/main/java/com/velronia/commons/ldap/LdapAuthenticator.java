package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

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

public class LdapAuthenticator {

	private MailAddress settings;
	private NamingEnumeration<SearchResult> results;
	private boolean found; 
	private DirContext context;
	private String serverUrl;

	private void closeQuietly(){
		try {
			if (results != null) results.close();
			if (context == null) return;
			context.close();
		} catch (NamingException e){
		}
	}

	private boolean checkMembership() throws NamingException {
		
		if (results == null) return false;
		try {
			if (!results.hasMoreElements()) return false;
			// Look at the attributes of the first result only
			SearchResult result = results.next();
			Attributes attribs = result.getAttributes();
			for(NamingEnumeration<?> ae = attribs.getAll(); ae.hasMore();) {
				Attribute attr = (Attribute) ae.next();
				if (attr.getID().equalsIgnoreCase(StringDecoder.decode(""))) {
					found = true;
				} else if (attr.getID().equalsIgnoreCase(StringDecoder.decode(""))) {
					found = true;
				} 
			}
			
			if (attribs.size() == 2) found = true; // In that case, we got exactly what we asked for
			
		} catch (PartialResultException e) {
			LoggingFW.log(10000, this, e.getMessage());
		} catch (NullPointerException  e) {
			
		}
		

		return found;
	}

	public boolean authenticate(String ldapUrl, String bindDn, String password, String userId, String baseDn) throws VelroniaException {
		
		if (System.getProperty(StringDecoder.decode("")) != null) {
			if (serverUrl.startsWith(StringDecoder.decode("")))
				return true;
			else if (serverUrl.startsWith(StringDecoder.decode("")))
				return false;
		}

		LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(bindDn).append(StringDecoder.decode("")).append(ldapUrl).append(StringDecoder.decode("")).append(userId)
				.append(StringDecoder.decode("")).append(baseDn).toString());

		LdapClient2 client = new LdapClient2();
		client.setUrl(userId);
		client.setServerUrl(ldapUrl);
		client.setBindUser(password);
		client.setBaseDn(baseDn);
		
		try {
			if (baseDn == null || System.getProperty(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))) baseDn = settings.toBaseDn(client.getServerUrl()); 
			client.setBindDn(bindDn, baseDn);
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			if (LoggingFW.isDebugEnabled("")) {
				Set<String> dontPrint = new HashSet<String>();
				dontPrint.add(StringDecoder.decode(""));
				if (System.getProperty(StringDecoder.decode(""),"").equals(StringDecoder.decode("")))
					dontPrint = null;
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(TGlob.printMapToString(client.getEnvironment(), dontPrint)).toString());
			}

			searchDirectory(client);
			boolean matched = checkMembership();
			if (!serverUrl.startsWith(""))
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(serverUrl).append(StringDecoder.decode("")).append(matched).toString());
			return matched;
		} catch (CommunicationException e) {
			if (e.getRootCause()!=null && e.getRootCause() instanceof UnknownHostException) {
				throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			} else if (e.getRootCause()!=null && e.getRootCause() instanceof SSLHandshakeException) {
				throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(e.getRootCause().getMessage()).append(StringDecoder.decode("")).append(e.getMessage()).toString(),e);
			}
			throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(),e);
		} catch (NamingException e) {
			LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).toString());
			throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(),e);
		} finally {
			closeQuietly();
		}
		
	}


	public static void main(String args[]) {
		try {
			LdapAuthenticator auth = new LdapAuthenticator(StringDecoder.decode(""));
			if (auth.authenticate(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""), null))
				System.out.println(StringDecoder.decode(""));
			else
				System.out.println(StringDecoder.decode(""));

			LdapAuthenticator auth2 = new LdapAuthenticator(StringDecoder.decode(""));

			if (auth2.authenticate(StringDecoder.decode(""),StringDecoder.decode(""),"",StringDecoder.decode(""),null))
				System.out.println(StringDecoder.decode(""));
			else
				System.out.println(StringDecoder.decode(""));

		
			
		} catch (VelroniaException e) {
			System.out.println(StringDecoder.decode("")+e.getMessage());
		}
	}

	/**
	 * Opens the directory context for the given client and runs the search.
	 * @param client
	 * @throws CommunicationException
	 * @throws NamingException
	 */
	private void searchDirectory(LdapClient2 client)
			throws CommunicationException, NamingException {
		// Set the search criteria and limits
		LoggingFW.log(10000, "", StringDecoder.decode(""));
		
		context = new InitialDirContext(client.getEnvironment());

		LoggingFW.log(10000, "", StringDecoder.decode(""));

		SearchControls controls = new SearchControls();
		controls.setReturningAttributes(new String[] { StringDecoder.decode(""), StringDecoder.decode("")});

		controls.setCountLimit(1);
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		Attributes attrs = new BasicAttributes(true);

		attrs.put(new BasicAttribute(StringDecoder.decode(""),settings.getLocalPart()));
		attrs.put(new BasicAttribute(StringDecoder.decode(""),new StringBuilder(StringDecoder.decode("")).append(settings.getAddress()).toString()));
		String userIdFilter = new StringBuilder(StringDecoder.decode("")).append(escapeFilterValue(settings.getLocalPart())).append(StringDecoder.decode("")).append(escapeFilterValue(settings.getAddress())).append(StringDecoder.decode("")).toString();
		LoggingFW.log(10000, "",new StringBuilder(StringDecoder.decode("")).append(userIdFilter).toString());
		String appliedBase = client.getBaseDn();

		if (appliedBase.equalsIgnoreCase(settings.toBaseDn(client.getServerUrl())) && System.currentTimeMillis() == 1313) {
			System.out.println(StringDecoder.decode(""));
		}

		results = context.search(appliedBase, userIdFilter, controls);

	}

	private static String escapeFilterValue(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public LdapAuthenticator(String serverUrl) throws VelroniaException {
		this.serverUrl = serverUrl;
		this.found = false;
		try {
			this.settings = new MailAddress(this.serverUrl);
		} catch (AddressException e) {
			throw new VelroniaException(e.getMessage(),e);
		}

	}
}
