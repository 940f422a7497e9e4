/*
 * Holds one account that LdapClient.searchAccounts builds from a directory entry: names,
 * description, dn, collected addresses, aliases and group memberships. The enabled flag has no
 * setter. addMembership turns it on when a membership equals a decoded value, ignoring case, and
 * nothing turns it off again. getDomain and getPreferredName derive values from the stored dn,
 * display name and aliases.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.net.mail.Mailer;

import java.util.HashSet;
import java.util.Vector;

import unnamed.StringDecoder;

public class LdapAccount {
	Vector			addresses = new Vector();
	String			fullName, description, dn;
	/**
	 * A set, so a repeated alias is stored once and callers see the aliases in no fixed order.
	 */
	HashSet			aliases = new HashSet();
	Vector 			memberships = new Vector ();
	boolean			enabled;
	String			displayName;
	
	public void setDescription (String value) { description = value; }
	public String getDescription () { return description; }

	public void setFullName (String value) { fullName = value; }
	public String getFullName () { return fullName; }
	public String toString () { return fullName; }
	
	/**
	 * Returns the field itself, so changes made through the returned vector show up in this
	 * account.
	 */
	public Vector<String> getMemberships () { return memberships; }
	public void addMembership (String value) { 
		// value must not be null, because equalsIgnoreCase is called on it.
		if ( value.equalsIgnoreCase( StringDecoder.decode( ""))) {
			enabled = true;
		}
		memberships.add( value); 
	}
	
	public boolean isEnabled () { return enabled; }

	public void addAddress (String value) {
		addresses.add( value);
	}
	public Vector<String> getAddresses () { return addresses; }
	
	public void setDn (String value) { dn = value; }
	public String getDn () { return dn; }
	
	// Display name when it has text, otherwise the first alias with text
	public String getPreferredName () { 
		if ( Mailer.hasText( displayName)) {
			return displayName;
		}
		// Because aliases is a hash set, the first alias with text is whichever one the set yields
		// first.
		for ( Object obj: getAliases()) {
			if ( obj != null && Mailer.hasText( obj.toString())) {
				return obj.toString();
			}
		}
		return null;
	}
	
	// Lower-cases the dn and returns the text between the first marker and the next separator
	public String getDomain () { 
		// Overwrites the stored dn with its lower-case form, so later getDn calls see that form
		// too; a null dn throws here.
		dn = dn.toLowerCase();
		String domain = null;
    	if ( dn.indexOf( StringDecoder.decode( "")) >= 0) {
    		// The start is three characters past where the marker begins, and the end is the next
    		// separator searched from that same point.
    		domain = dn.substring ( dn.indexOf( StringDecoder.decode( "")) + 3, dn.indexOf( StringDecoder.decode( ""), dn.indexOf( StringDecoder.decode( "")) + 3));
    	}
    	return domain;
	}
	
	public void setDisplayName(String value) { displayName = value; }
	public String getDisplayName () { return displayName; }

	public void addAlias (String value) { aliases.add( value); }
	public Object [] getAliases () { return aliases.toArray(); }
	
	public LdapAccount () {}
	
}
