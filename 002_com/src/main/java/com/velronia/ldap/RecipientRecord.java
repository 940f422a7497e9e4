/*
 * Holds one directory entry mapped by DirectoryClient.searchGroups. Its single-valued fields are
 * set through setters, while group names go into a set and member values into a list created on
 * first use. Only address takes part in toString.
 */
package com.velronia.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RecipientRecord
{
	String				name;
	String				login;
	String				department;
	String				email;
	String				address;
	String				phone;
	String				title;
	String				company;
	String				office;
	/**
	 * A set, so a group added twice is stored once, and toGroupArray returns the groups in no set
	 * order.
	 */
	HashSet<String> 	groups 		= new HashSet<String>();
	String				description;
	/**
	 * Stays null until the first addMember call, so getMembers returns null for an entry that had
	 * no member values.
	 */
	List<String>		members;
	public void setLogin(String login) {
		this.login = login;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setOffice(String office) {
		this.office = office;
	}
	public void setDepartment(String string) {
		this.department = string;
	}
	public void addMember( String member )
	{
		if ( members == null ) members = new ArrayList<String>();
		members.add(member);
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCompany() {
		return company;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getTitle() {
		return title;
	}
	public String getAddress() {
		return address;
	}
	public String getOffice() {
		return office;
	}
	public String getDepartment() {
		return department;
	}
	public String getEmail() {
		return email;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLogin() {
		return login;
	}
	public Object[] toGroupArray() {
		return groups.toArray();
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<String> getMembers()
	{
		return members;
	}
	public String getPhone() {
		return phone;
	}
	public String getDescription() {
		return description;
	}
	public void addGroup(String group) 
	{
		groups.add(group);
	}
	public void setIgnored(String rootDn) {
	}
	/**
	 * Returns the address field, which is null when no address attribute was read.
	 */
	public String toString()
	{
		return address;
	}
	public String getName() {
		return name;
	}
}
