package com.velronia.ldap;

/** The kinds of directory provider LdapDirectoryFactory hands out (the constants its callers name). */
public enum DirectoryType {
	NONE, LDAP, DEFAULT, UID, COMMUNICATION, AD, DIRECTORY_SERVICE, DIRECTORY_SERVICE2, LDAP_COMMUNICATION
}
