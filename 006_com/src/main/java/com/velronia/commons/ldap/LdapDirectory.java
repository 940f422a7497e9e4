package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

/**
 * LDAP abstraction layer
 *
 */
public interface LdapDirectory 
{
   public static final String INVALID_USER_PREFIX = "someInvalidUser@";
   public static final String COMPONENT_NAME = "LdapCommunication";
   
   /**
    * Verify user
    * 
    * @return true if user found
    * @throws VelroniaException
    */
   public boolean verifyUser(String login, String password, String searchBase, String serverName, String mailField, String userLogonName) throws VelroniaException;
   
   public List<LdapRecord> searchEntries(String searchBase, String searchFilter, String serverName, String assocField) throws VelroniaException;

   /**
    * Lookup attributes
    * 
    * @throws VelroniaException
    */
   public List<String[]> searchAttributes(String searchBase, String searchSubString, String serverName, String mailField) throws VelroniaException;
   
   /**
    * Returns the user entries for the given records
    * @throws VelroniaException
    */
   public List<LdapUserEntry> listUserEntries(String searchBase, String searchSubString, String userLogin, String serverName, List<LdapRecord> arr) throws VelroniaException;
   
   /**
    * Returns all containers of the given user
    * @throws VelroniaException
    */
   public List<String> listContainers(String searchBase, String searchSubString, String userLogin, String serverName) throws VelroniaException;
   
   /**
    * Lists users
    * @throws VelroniaException 
    */
   public List<String> listUsers(String userLogin) throws VelroniaException;

   /**
    * User lookup
    */
   public LdapRecord lookupUser(String login, String password, String searchBase, String serverName, String mailField);

   /**
    * Members of the given group
    *
    * @throws VelroniaException
    */
   public List<String> listMembers(String searchBase, String searchSubString, String login, String password, boolean ignoreUsers) throws VelroniaException;
   
   /**
    * Lists all the groups a user is a member of
    * 
    * @throws VelroniaException
    */
   public List<String> listGroupNames(String serverName, String searchBase, String username, String password) throws VelroniaException;
}
