/*
 * A GenericLdap whose user ID attribute name is "uid".
 */
package com.velronia.commons.ldap;

public class OpenLdap extends GenericLdap {

	public OpenLdap() {
		super();
		// Set after super(), so it replaces any value the parent constructor assigned.
		uidAttributeName = "uid";

	}

}
