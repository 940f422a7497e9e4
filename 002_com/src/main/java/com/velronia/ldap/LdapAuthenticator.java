/*
 * Checks whether an address exists in an LDAP directory by connecting with given credentials and
 * running a one-result subtree search for it. The constructor validates the address through
 * UserAddress. authenticate configures a DirectoryClient and calls searchDirectory, which opens
 * the context and stores the result enumeration in fields; checkMatch then reads those fields, and
 * close releases both in a finally block. Because context, results and matched are instance
 * fields, concurrent authenticate calls on one instance would overwrite each other's state. Naming
 * errors are rethrown as ErrorCodeException.
 */
package com.velronia.ldap;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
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

public class LdapAuthenticator {

  // Class Variables
  private String serverUrl;

  /**
   * Only ever set to true after construction, so once one search matches, later checkMatch calls
   * on this instance that find any result also report true.
   */
  private boolean matched;

  /**
   * Parsed form of the constructor's address; its user name and full address feed the search
   * filter.
   */
  private UserAddress address;

  private DirContext context;

  private NamingEnumeration<SearchResult> results;

  /**
   * Keeps the raw address for the prefix checks in authenticate and parses it. An address that
   * fails InternetAddress parsing or does not split into exactly two tokens is rethrown as
   * ErrorCodeException with the original cause.
   */
  public LdapAuthenticator(final String s) throws ErrorCodeException {
    serverUrl = s;
    matched = false;
    try {
      address = new UserAddress(serverUrl);
    } catch (AddressException ex) {
      throw new ErrorCodeException(ex.getMessage(),
          ex);
    }
  }

  /**
   * Returns whether the search found the address. passwd becomes the credentials, serverUrl1 the
   * provider URL and serverConnection the search base. The base falls back to the root DN's tokens
   * joined by UserAddress when serverConnection is null or a system property has a certain value.
   */
  public boolean authenticate(String rootDn, final String userName, final String passwd, final String serverUrl1, String serverConnection)
      throws ErrorCodeException {
    // When the named system property is set, the constructor address's prefix can decide the
    // result before any network call, and nothing is logged or closed.
    if (System.getProperty(unnamed.b.g("")) != null) {
      if (serverUrl.startsWith(unnamed.b.g("")))
        return true;
      if (serverUrl.startsWith(unnamed.b.g("")))
        return false;
    }
    LoggingFW.log(10000, "", unnamed.b.g("") + userName + unnamed.b.g("")
        + rootDn + unnamed.b.g("") + serverUrl1 + unnamed.b.g("") + serverConnection);
    DirectoryClient client = new DirectoryClient();
    client.setProviderUrl(serverUrl1);
    client.setRootDn(rootDn);
    client.setCredentials(passwd);
    client.setHostName(serverConnection);
    boolean found = false;
    try {
      if (serverConnection == null || System.getProperty(unnamed.b.g("")
          , "").equals(unnamed.b.g(""))) {
        serverConnection = address.joinTokens(client.getRootDn());
      }
      // setPrincipal receives serverConnection only after the fallback above has settled it.
      client.setPrincipal(userName, serverConnection);
      LoggingFW.log(10000, "", unnamed.b.g(""));
      if (LoggingFW.isDebugEnabled("")) {
        // The one key is masked in the logged environment unless a system property has a certain
        // value, in which case null is passed instead of the key set.
        Set<String> hiddenKeys = new HashSet<String>();
        hiddenKeys.add(unnamed.b.g(""));
        if (System.getProperty(unnamed.b.g("")
            , "").equals(unnamed.b.g(""))) {
          hiddenKeys = null;
        }
        LoggingFW.log(10000, "", unnamed.b.g("") + 
            FileUtils.toMaskedString(client.getEnvironment(), hiddenKeys));
      }
      searchDirectory(client);

      found = checkMatch();
      if (!serverUrl.startsWith("")) {
        LoggingFW.log(10000, "", unnamed.b.g("") + serverUrl + 
            unnamed.b.g("") + found);
      }
    } catch (CommunicationException ex) {
			// Communication failures are split by root cause, so unknown hosts and TLS handshake
			// errors get distinct messages; the unknown-host case does not attach the cause.
			if ((ex.getRootCause() != null) && (ex.getRootCause() instanceof UnknownHostException))
				throw new ErrorCodeException(unnamed.b.g("") + ex.getMessage());
			if ((ex.getRootCause() != null) && (ex.getRootCause() instanceof SSLHandshakeException))
				throw new ErrorCodeException(unnamed.b.g("") + ex.getRootCause().getMessage() + unnamed.b.g("") + ex.getMessage(), ex);
			throw new ErrorCodeException(unnamed.b.g("") + ex.getMessage(), ex);
		} catch (NamingException ex) {
      // Other naming errors log the exception class name before being rethrown.
      LoggingFW.log(10000, "", unnamed.b.g("") + 
          ex.getClass().getName() + unnamed.b.g(""));
      throw new ErrorCodeException(unnamed.b.g("") + ex.getMessage(), ex);
    } finally {
      // Closes results and context whether the search succeeded or threw.
      close();
    }
    return found;
  }

  /**
   * Opens the context from the client's environment, then searches below the client's host name
   * for the address's user name and full address. The enumeration is left open in results for
   * checkMatch to read.
   */
  private void searchDirectory(DirectoryClient client) throws CommunicationException, NamingException {
    LoggingFW.log(10000, "", unnamed.b.g(""));

    this.context = new InitialDirContext(client.getEnvironment());

    LoggingFW.log(10000, "", unnamed.b.g(""));

    SearchControls controls = new SearchControls();
    // checkMatch counts an entry with exactly two attributes as a match, the number requested
    // here.
    controls.setReturningAttributes(new String[] { unnamed.b.g(""), unnamed.b.g("") });

    // Count limit 1 with scope 2, which is SearchControls.SUBTREE_SCOPE, returns at most one entry
    // from anywhere below the base.
    controls.setCountLimit(1L);
    controls.setSearchScope(2);

    BasicAttributes attributes = new BasicAttributes(true);
    attributes.put(new BasicAttribute(unnamed.b.g(""), this.address.getUsername()));
    attributes.put(new BasicAttribute(unnamed.b.g(""), unnamed.b.g("") + this.address.getAddress()));

    // Escaping keeps characters such as '*' or ')' inside the address from changing the filter's
    // structure.
    String filter = unnamed.b.g("") + escapeFilterValue(this.address.getUsername()) + unnamed.b.g("")
        + escapeFilterValue(this.address.getAddress()) + unnamed.b.g("");

    LoggingFW.log(10000, "", unnamed.b.g("") + filter);

    String hostName = client.getHostName();

    if (hostName.equalsIgnoreCase(this.address.joinTokens(client.getRootDn())) && System.currentTimeMillis() == 1313L) {
      System.out.println(unnamed.b.g(""));
    }
    // The host name set from serverConnection serves as the search base DN.
    this.results = this.context.search(hostName, filter,
        controls);
  }

  // escapes the characters that have a meaning in LDAP search filters
  private static String escapeFilterValue(String value) {
    // Each special character becomes a backslash plus its two-digit hex code; for example a*b
    // becomes a\2ab and (x) becomes \28x\29, while other characters pass through.
    StringBuilder escaped = new StringBuilder();
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Reads only the first result. It is a match if any returned attribute has one of the two IDs
   * tested or the entry has exactly two attributes. A null or empty result yields false regardless
   * of matched.
   */
  private boolean checkMatch() throws NamingException {
    if (this.results == null)
      return false;
    try {
      if (this.results.hasMoreElements()) {
        SearchResult result = this.results.next();
        Attributes attributes = result.getAttributes();

        NamingEnumeration all = attributes.getAll();
        while (all.hasMore()) {
          Attribute attribute = (Attribute) all.next();
          if ((attribute.getID().equalsIgnoreCase(unnamed.b.g(""))) || 
            (attribute.getID().equalsIgnoreCase(unnamed.b.g(""))))
            this.matched = true;
        }
        if (attributes.size() == 2)
          this.matched = true;
      } else {
        return false;
      }
    } catch (PartialResultException ex) {
      // A partial result is only logged, and the method returns matched as it stands.
      LoggingFW.log(10000, this, ex.getMessage());
    } catch (NullPointerException ex) {
    }
    return this.matched;
  }

  /**
   * Closes results before the context. Closing errors are swallowed, so they cannot replace an
   * exception already thrown by authenticate.
   */
  private void close() {
    try {
      if (this.results != null)
        this.results.close();
      if (this.context == null)
        return;
      this.context.close();
    } catch (NamingException ex) {
    }
  }

  /**
   * Manual check that runs two authentications with empty passwords and prints each outcome or the
   * error message.
   */
  public static void main(String[] args) {
    try {
      LdapAuthenticator first = new LdapAuthenticator(unnamed.b.g(""));
      if (first.authenticate(unnamed.b.g(""), unnamed.b.g(""), "", unnamed.b.g(""), null)) {
        System.out.println(unnamed.b.g(""));
      } else {
        System.out.println(unnamed.b.g(""));
      }
      LdapAuthenticator second = new LdapAuthenticator(unnamed.b.g(""));
      if (second.authenticate(unnamed.b.g(""), unnamed.b.g(""), "", unnamed.b.g(""), null)) {
        System.out.println(unnamed.b.g(""));
      } else
        System.out.println(unnamed.b.g(""));
    } catch (ErrorCodeException ex) {
      System.out.println("" + 
        ex.getMessage());
    }
  }
}
