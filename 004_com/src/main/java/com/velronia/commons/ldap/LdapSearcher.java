/*
 * Opens an LDAP context from a client's environment and runs searches on it, all with the
 * SearchControls given at construction. JNDI naming failures are rethrown as LDAPException that
 * carries only the exception's text.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import unnamed.StringDecoder;

public class LdapSearcher {
    private LdapContext ldapContext;
    private SearchControls searchControls;

    @SuppressWarnings("unchecked")
    public LdapSearcher(LdapClient2 ldapClient, SearchControls searchControls) throws LDAPException {
        try {
            // The environment is logged only when debug is on for this category; the attribute set
            // passed along becomes null when the system property, read with a default of "false",
            // matches the decoded value.
            if (LoggingFW.isDebugEnabled("LdapCommunication")) {
                Set<String> attrs = new HashSet<String>();
                attrs.add(StringDecoder.decode(""));
                if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
                    attrs = null;
                }
                LoggingFW.log(10000, "LdapCommunication",
                        StringDecoder.decode("") + TGlob.printMapToString(ldapClient.getEnvironment(), attrs));
            }
            this.searchControls = searchControls;
            // No request controls are passed, and the context is created here, so connection
            // failures come out of the constructor.
            ldapContext = new InitialLdapContext(ldapClient.getEnvironment(), null);
        } catch (NamingException ne) {
            throw new LDAPException(ne.toString());
        }
    }

    /**
     * The filter comes first here but the base goes first to the context. The returned enumeration
     * is lazy, and the caller should close it.
     */
    public NamingEnumeration<SearchResult> search(String filter, String base) throws LDAPException {
        try {
            return ldapContext.search(base, filter, searchControls);
        } catch (NamingException ne) {
            throw new LDAPException(ne.toString());
        }
    }

}
