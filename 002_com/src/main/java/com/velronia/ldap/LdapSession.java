/*
 * Holds one LdapContext created from a DirectoryClient's environment together with fixed search
 * controls, so every search through an instance uses the same scope and limits. Naming errors from
 * connecting or searching are rethrown as DirectoryException built from the exception's toString,
 * without the original cause attached.
 */
package com.velronia.ldap;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * 
 * Opens an LDAP context and runs searches against it.
 * 
 *
 */
public class LdapSession {

  private LdapContext session = null;
  private SearchControls controls;


  /**
   * When debug is on, logs the environment with one key masked unless a system property (default
   * false) has a certain value. The controls are stored before the context is opened.
   */
  public LdapSession(DirectoryClient base, SearchControls controls) throws DirectoryException {
    try {
      if ( LoggingFW.isDebugEnabled ( DirectoryService2.LOG_CATEGORY ) ) {
        Set<String> sensitives = new HashSet<String> ();
        sensitives.add ( unnamed.b.g("") );
        if ( System.getProperty(unnamed.b.g(""), "false").equals( unnamed.b.g(""))) {
          sensitives = null;
        }
        LoggingFW.log (10000, DirectoryService2.LOG_CATEGORY, unnamed.b.g("") + FileUtils.toMaskedString ( base.getEnvironment(), sensitives));
      }
      this.controls = controls;
      session = new InitialLdapContext(base.getEnvironment(), null);
    } catch (NamingException ex) {
      throw new DirectoryException ( ex.toString() );
    }
  }

  /**
   * Parameter order differs from the context call: filter comes first here, but baseDn is the
   * first argument to session.search.
   */
  public NamingEnumeration<SearchResult> search(String filter, String baseDn) throws DirectoryException {
    try {
      return session.search ( baseDn, filter, controls );
    } catch (NamingException ex) {
      throw new DirectoryException ( ex.toString() );
    }

  }

}
