/*
 * Holds one domain connection's settings in package-private fields that code in the same package
 * sets and reads directly.
 */
package com.velronia.wefmanager.util;

public class DomainEntry
{
	String label;
	String hostName;
	String userName;
	String description;
	String protocol;
	String domain;
	String password;
	String port;
	@Override
	public String toString()
	{
		// Label, protocol and port are left out of the text.
		return unnamed.I.C("") + hostName +
		unnamed.I.C("") + domain +
		unnamed.I.C("") + userName +
		unnamed.I.C("") + password +
		unnamed.I.C("") + description;
	}
}
