/*
 * Adds nothing to LdapClient and behaves exactly like it.
 */
package com.velronia.commons.ldap;

public class LdapSearchRequest  extends LdapClient {


}
