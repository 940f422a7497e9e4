package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LdapEntry {
	String userId ;
	String commonName;
	String email ;
	String displayName;
	String title ;
	String location ;
	String office ;
	String phone ;
	String manager;
	String department ;
	List<String> groups ;
	HashSet<String>  values = new HashSet<String>();  

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @param commonName the commonName to set
	 */
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}
	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * @param office the office to set
	 */
	public void setOffice(String office) {
		this.office = office;
	}
	/**
	 * @param phone the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}
	/**
	 * @param manager the manager to set
	 */
	public void setManager(String manager) {
		this.manager = manager;
	}
	/**
	 * @param department the department to set
	 */
	public void setDepartment(String department) {
		this.department = department;
	}
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @return the commonName
	 */
	public String getCommonName() {
		return commonName;
	}
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @return the office
	 */
	public String getOffice() {
		return office;
	}
	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}
	/**
	 * @return the manager
	 */
	public String getManager() {
		return manager;
	}
	/**
	 * @return the department
	 */
	public String getDepartment() {
		return department;
	}
	/**
	 * @param groupsValues the group to add
	 */
	public void addGroup(String groupsValues) {
		if ( groups == null ) groups = new ArrayList<String>();
		groups.add(groupsValues);
	}
	public void addValue( String value ) {
		values.add( value );
	}
	
	/**
	 * @return the groups
	 */
	public List<String> getGroups() {
		return groups;
	}
	
	public Object [] getValues() {
		return values.toArray() ;
	}
	@Override
	public String toString(){
		return this.title;
	}
	
	// Convenience method, which does nothing (does not set anything). 
	public void setIgnoredValue (String ignoreMe){
		
	}
}
