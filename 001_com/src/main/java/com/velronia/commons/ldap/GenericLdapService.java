package com.velronia.commons.ldap;

public class GenericLdapService extends LdapClient {
}
