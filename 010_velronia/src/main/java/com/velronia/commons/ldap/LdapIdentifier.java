/*
 * Holds an id and label pair that searchContacts fills from each directory entry; toString gives
 * the id.
 */
package com.velronia.commons.ldap;

public class LdapIdentifier {
	private String id, label;
	
	public String toString () { return id; }
	public String getId () { return id; }
	public void setId (String value) { id = value; }

	public void setLabel (String value) { label = value; }
	public String getLabel () { return label; }
}
