/*
 * Declares an empty subclass that inherits everything from LdapCommunication.
 */
package com.velronia.ldap;

public class DefaultDirectoryEntry extends LdapCommunication {
}
