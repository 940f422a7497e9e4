/*
 * Holds the attribute values DirectoryClient.listUsers reads for one directory user, set one by
 * one through setters. It has no getters, so toString is its only output.
 */
package com.velronia.commons.ldap;

/**
 * A user as DirectoryClient.listUsers reads it from the directory: the values of the attributes it asks for.
 */
public class UserEntry {

	/**
	 * All twelve fields start null, and any attribute that is never set prints as "null" in
	 * toString.
	 */
	private String login, mail, fullName, surname, altMail, phone, title, department, company, manager, location, status;

	public void setLogin(String login) { this.login = login; }
	public void setMail(String mail) { this.mail = mail; }
	public void setFullName(String fullName) { this.fullName = fullName; }
	public void setSurname(String surname) { this.surname = surname; }
	public void setAltMail(String altMail) { this.altMail = altMail; }
	public void setPhone(String phone) { this.phone = phone; }
	public void setTitle(String title) { this.title = title; }
	public void setDepartment(String department) { this.department = department; }
	public void setCompany(String company) { this.company = company; }
	public void setManager(String manager) { this.manager = manager; }
	public void setLocation(String location) { this.location = location; }
	public void setStatus(String status) { this.status = status; }

	@Override
	public String toString() {
		// Joins the fields with single spaces in declaration order. A value that holds spaces
		// cannot be told apart from its neighbours in this string.
		return login + " " + mail + " " + fullName + " " + surname + " " + altMail + " " + phone + " " + title + " "
				+ department + " " + company + " " + manager + " " + location + " " + status;
	}
}
