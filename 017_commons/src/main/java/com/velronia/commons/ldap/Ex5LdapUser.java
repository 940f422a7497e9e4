/*
 * Collects attribute values read from one LDAP user or group entry into plain fields with getters
 * and setters. Most setters overwrite a single value, but setMembers and setProxyAddress
 * accumulate. Members go into a list created on first add, and proxy addresses go into a set that
 * drops duplicates. toString returns the relative DN alone.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the LDAP attributes read for a user or group entry.
 *
 */
public class Ex5LdapUser {
	
	String commonName;
	String rdn;
	String mail;
	String rfc822MailBox;
	String otherMailBox;
	String textEncodedORAddress;
	String targetAddress;
	String owner;
	/**
	 * Stays null until setMembers is first called, so getMembers returns null, not an empty list,
	 * for an entry without members.
	 */
	List<String> members;
	String objectClass;
	String dn;
	
	/**
	 * Because this is a set, a repeated proxy address is kept once, and getProxyAddress returns
	 * the addresses in no defined order.
	 */
	HashSet <String> proxyAddresses = new HashSet <>();
	
	
	public String getDN(){
		return this.dn;
	}
	
	public String getCommonName(){
		return this.commonName;
	}
	
	public String getRdn(){
		return this.rdn;
	}
	
	public String getMail(){
		return this.mail;
	}
	
	public String getRfc822MailBox(){
		return this.rfc822MailBox;
	}
	
	public String getOtherMailBox(){
		return this.otherMailBox;
	}
	
	public String getTextEncodedOrAddress(){
		return this.textEncodedORAddress;
	}
	
	public String getTargetAddress(){
		return this.targetAddress;
	}
	
	public String getOwner(){
		return this.owner;
	}
	
	public List <String> getMembers(){
		return this.members;
	}
	
	public String getObjectClass(){
		return this.objectClass;
	}
	
	
	
	/**
	 * Returns an Object array, so callers cast each element back to String.
	 */
	public Object[] getProxyAddress(){
		return proxyAddresses.toArray();
	}
	
	public void setProxyAddress(String proxyAddress){
		proxyAddresses.add(proxyAddress);
	}
	
	public void setDN(String dn){
		this.dn = dn;
	}
	
	public void setCommonName(String commonName){
		this.commonName = commonName;
	}
	
	public void setRdn(String rdn){
		this.rdn = rdn;
	}
	
	public void setRfc822MailBox(String rfcMail){
		this.rfc822MailBox = rfcMail;
	}
	
	public void setOtherMailBox(String otherMailBox){
		this.otherMailBox = otherMailBox;
	}
	
	public void setTextEncodedORAddress(String textAdd){
		this.textEncodedORAddress  = textAdd;
	}
	
	
	public void setOwner(String owner){
		this.owner = owner;
	}
	
	// Intentionally ignored; members are collected through setMembers
	public void setMemebers(String members){
	}
	
	public void setTargetAddress(String target){
		this.targetAddress = target;
	}
	
	/**
	 * Appends one member per call instead of replacing the list.
	 */
	public void setMembers(String member){
		if(members == null){
			members = new ArrayList<String>();
		}
		members.add(member);
	}
	
	public void setMail(String mail){
		this.mail = mail;
	}
	
	public void setObjectClass(String objectClass){
		this.objectClass = objectClass;
	}
	
	@Override
	public String toString(){
		return this.rdn;
	}
}
