/*
 * Holds one directory user built by LdapClient2.searchUsers. Mail, commonName, displayName and dn
 * take single values, while aliases and emails accumulate. Every value passed to addAttribute is
 * kept, and active is set when one matches a decoded marker. getValidMail prefers the mail field
 * and otherwise falls back to the email set.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.net.mail.EmailAddressUtil;

import java.util.HashSet;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * User in LDAP database
 */
public class LdapUser {
	Vector<String> aliasList;
	String dn;
	String commonName;
	String mail;
	String displayName;
	boolean active;
	HashSet<String> emailSet;
	Vector<String> values = new Vector<String>();
	
	public void setCommonName( String value ){
		commonName = value;
	}
	
	public void setDisplayName( String displayName ){
		this.displayName = displayName;
	}
	
	/**
	 * If mail is invalid, returns the first valid entry of the email set. That set is a HashSet,
	 * so among several valid entries the pick follows its iteration order.
	 */
	public String getValidMail(){
		if( EmailAddressUtil.isValidEmail(mail) ){
			return mail;
		}
		
		for( Object obj : getEmailArray() ) {
			if( obj != null && EmailAddressUtil.isValidEmail( obj.toString() ) ){
				return obj.toString();
			}
		}
		return null;
	}
	
	public String getMail(){
		return mail;
	}
	
	/**
	 * Matching is case-insensitive, and nothing in this class resets active to false once it is
	 * set.
	 */
	public void addAttribute( String attribute ){
		if( attribute.equalsIgnoreCase( StringDecoder.decode("")) ){
			active = true;
		}
		values.add( attribute );
	}
	
	public void addAlias( String alias ){
		aliasList.add( alias );
	}
	
	@Override
	public String toString(){
		return displayName;
	}
	
	public LdapUser(){
		aliasList = new Vector<String>();
		emailSet = new HashSet<String>();
	}
	
	public void setDn( String dn ){
		this.dn = dn;
	}

	public Vector<String> getAliasList(){
		return aliasList;
	}
		
	public String getDisplayName(){
		return displayName;
	}

	/**
	 * Finds the UID prefix in the DN and extracts the UID that follows it
	 * 
	 * @return the UID, or null if the DN has no such prefix
	 */
	public String getUidFromDn(){
		// Overwrites dn with its lowercase form, so later getDn() calls return lowercase too. The
		// uid starts three characters past where the marker begins; for example, a marker at index
		// 0 makes the uid start at index 3.
		String uid = null;
		dn = dn.toLowerCase();
		if( dn.indexOf(StringDecoder.decode("")) >= 0 ){
			int pos = dn.indexOf(StringDecoder.decode("")) + 2;
			uid = dn.substring( pos + 1, dn.indexOf("", pos + 1 ));
		}
		return uid;
	}

	/**
	 * Order follows the HashSet's iteration, not insertion order.
	 */
	public Object[] getEmailArray(){
		return emailSet.toArray();
	}
	
	public Vector<String> getValues() {
		return values;
	}

	public boolean isActive() {
		return active;
	}
	
	public void addEmail( String value ){
		emailSet.add(value);
	}

	public String getDn() {
		return dn;
	}
	
	public void setMail( String mail ){
		this.mail = mail;
	}
	
	public String getCommonName() {
		return commonName;
	}
}
