/*
 * Holds one organizational unit's name and DN; toString returns the name, so a unit displays by
 * its name.
 */
package com.velronia.commons.ldap;

public class LdapOrganizationalUnit {
	private String ouName;
	private String ouDN;
	
	public void setOUName (String ouName) {
		this.ouName = ouName;
	}

	public void setDN (String ouDN) {
		this.ouDN = ouDN;
	}

	public String getOUName () {
		return ouName;
	}

	public String getOUDN () {
		return ouDN;
	}

	@Override
	public String toString() {
		return ouName;
	}
}
