/*
 * Holds one group's data as searchGroups collects it: scalar fields, a list of members, raw
 * attribute values and a set of parsed addresses. The active flag turns on when an added attribute
 * value matches a configured string. getValidValue picks the email if it is valid, otherwise a
 * valid address from the set. getFirstRdnValue cuts a value out of the lower-cased DN.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.net.mail.MailUtils;

import java.util.HashSet;
import java.util.Vector;

import unnamed.StringDecoder;

public class LdapGroup2 {
	Vector<String> attributeValues = new Vector<String>();
	/**
	 * A HashSet drops duplicate addresses but gives no iteration order.
	 */
	HashSet<String> uniqueValues ;
	String description ;
	String email ;
	String name ;
	String dn ;
	Vector<String> members ; 
	boolean active ;

	public LdapGroup2() {
		members = new Vector<String>();
		uniqueValues = new HashSet<String>();
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	public void setDescription( String description ) {
		this.description = description;
	}
	public void setEmail( String  email ) {
		this.email = email;
	}
	public void setDn( String dn ) {
		this.dn = dn;
	}
	public void addAttributeValue(String value) {
		// Matching ignores case. Once set, active is never cleared.
		if ( value.equalsIgnoreCase(StringDecoder.decode(""))) active = true  ;
		attributeValues.add( value );
	}
	public void addMember( String member) {
		members.add( member);
	}
	@Override
	public String toString(){
		return this.name;
	}
	/**
	 * @return the dn
	 */
	public String getDn() {
		return dn;
	}
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public Vector<String> getMembers() {
		return members;
	}

	public Vector<String> getAttributeValues() {
		return attributeValues;
	}

	public boolean isActive() {
		return active;
	}

	public void addUniqueValue( String value ) {
		uniqueValues.add( value );
	}
	public String getValidValue() {
		// Prefer the email when it is valid
		if ( MailUtils.isValidEmail(email)) return email ;
		// Because the set is unordered, when several unique values are valid it is not defined
		// which one is returned.
		Object [] vals = getUniqueValues();
		for ( Object val : vals ) {
			if ( val != null &&  MailUtils.isValidEmail(val.toString())) return val.toString();
		}
		return null ; 
	}
	public Object [] getUniqueValues() {
		return uniqueValues.toArray();
	}

	public String getFirstRdnValue() {
		String rdn = null ;
		// Overwrites the stored DN with its lower-case form. A null DN throws NullPointerException
		// here.
		dn = dn.toLowerCase();
		if ( dn.indexOf( StringDecoder.decode("")) >= 0 ) {
			// Starts three characters after the first marker and ends at the next delimiter found
			// from there. If no delimiter follows, indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException. If the marker is absent, null is returned.
			rdn = dn.substring( dn.indexOf( StringDecoder.decode("")) + 3 , dn.indexOf( StringDecoder.decode(""), dn.indexOf( StringDecoder.decode("")) + 3 ));
		}
		
		return rdn;
	}
}
