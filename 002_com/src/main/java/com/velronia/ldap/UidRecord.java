/*
 * An LdapCommunication whose constructor sets the user-id attribute to "uid".
 */
package com.velronia.ldap;

public class UidRecord extends LdapCommunication {
	public UidRecord() {
		this.uidAttribute = "uid";
	}
}
