/*
 * Contract for directory back ends that LdapCli picks through a factory and calls with a server
 * URL and bind credentials. Most listing methods return plain strings, while resolveEntries and
 * listEntries work with record and user objects and listPairs returns string arrays. findEntry
 * declares no checked exception, and LdapCli treats a null result from it as no matching entry;
 * the other methods report failures as ErrorCodeException.
 */
package com.velronia.ldap;

import com.velronia.crypto.ErrorCodeException;

import java.util.List;

public interface DirectoryService2 {

  /**
   * Logging category shared by implementations; LdapSession logs its connection environment under
   * it.
   */
  public static final String LOG_CATEGORY = "LdapCommunication";
  public static final String INVALID_USER_PREFIX = "someInvalidUser@";

  public List<String> listGroups(String serverUrl, String userName, String password, String type)
      throws ErrorCodeException;

  public List<String> listUsers(String serverUrl, String userName, String password, String baseDn,
      boolean users) throws ErrorCodeException;

  public List<String> listAttributes(String serverUrl, String userName,
      String password, String baseDn) throws ErrorCodeException;

  public List<Record2>  resolveEntries(String serverUrl, String userName, String password,
      String baseDn, List<LdapUser> entries) throws ErrorCodeException;
  
  public LdapUser findEntry(String baseDn, String key, String value, String serverUrl,
      String initPassword);

  public List<String[]> listPairs(String serverUrl, String userName,
      String password, String type) throws ErrorCodeException;

  public List<String> listNames(String serverUrl) throws ErrorCodeException;

  public List<LdapUser> listEntries(String serverUrl, String userName, 
        String password, String baseDn) throws ErrorCodeException;

  public boolean verifyUser(String serverUrl, String userName,
  			String password, String type, String postfix, String country) throws ErrorCodeException;

}
