/*
 * Holds a customer's contact, address and organization details as plain mutable fields behind
 * getters and setters, plus two methods that build display strings from them. Until they are set,
 * string fields stay null and age stays 0. formatName turns nulls into empty text, while
 * formatSummary appends fields as they are. The TYPE constants number customer kinds 1 to 4, but
 * no field here stores a type.
 */
package com.velronia.sradef.cart;

import unnamed.StringDecoder;

public class Customer {

	protected String firstName;
	public void setTitle(String title) {
		this.title = title;
	}
	protected String lastName;
	protected String displayName;
	protected String company;
	protected String jobTitle;
	protected String email;
	/**
	 * Read and written by getMobile and setMobile, and printed as the fifth value by
	 * formatSummary.
	 */
	protected String rate;
	protected String organization;
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * Reached only through setMobile2 and getMobile2.
	 */
	protected String mobile;
	protected String department;
	protected String state;
	protected String notes;
	public void setRegion(String region) {
		this.region = region;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}
	protected String nickname;
	/**
	 * No range check is made on the value given to setAge.
	 */
	protected int age;
	protected String middleName;
	protected String province;
	protected String city;
	protected String street;
	protected String region;
	protected String zip;
	protected String website;
	protected String phone;
	protected String fax;
	protected String title;
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	public static final int TYPE_BUSINESS = 2;
	public String getCity() {
		return city;
	}
	public String getOrganization() {
		return organization;
	}
	public static final int TYPE_GOVERNMENT = 3;
	public String getJobTitle() {
		return jobTitle;
	}
	public static final int TYPE_INDIVIDUAL = 1;
	public String getEmail() {
		return email;
	}
	public static final int TYPE_NONPROFIT = 4;
	public String getFax() {
		return fax;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getPhone() {
		return phone;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getNickname() {
		return nickname;
	}
	/**
	 * Output order is title, company, email, region, middleName, city, with spaces or decoded text
	 * between them. For example, with title "Dr" and every other field null, the result is "Dr"
	 * followed by the fixed spaces and separators around empty values.
	 */
	public String formatName() {
		StringBuffer sbReturn = new StringBuffer();
		// Each ternary keeps a null field from showing up as the text null.
		sbReturn.append(title==null?"":title).append(" ").append(company==null?"":company).append( StringDecoder.decode("") );
		sbReturn.append(email==null?"":email).append( StringDecoder.decode("") ).append(region==null?"":region).append(" ").append(middleName==null?"":middleName).append( StringDecoder.decode("") );
		sbReturn.append(city==null?"":city).append( StringDecoder.decode("") );
		return sbReturn.toString();
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getCompany() {
		return company;
	}
	public String getWebsite() {
		return website;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getTitle() {
		return title;
	}
	public String getNotes() {
		return notes;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * The parameter is stored in rate, so getMobile returns it; the mobile field is left
	 * unchanged.
	 */
	public void setMobile(String rate) {
		this.rate = rate;
	}
	public int getAge() {
		return age;
	}
	public void setMobile2(String mobile) {
		this.mobile = mobile;
	}
	public String getMobile2() {
		return mobile;
	}
	public String getProvince() {
		return province;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getState() {
		return state;
	}
	public String getDepartment() {
		return department;
	}
	public String getMiddleName() {
		return middleName;
	}
	public String getZip() {
		return zip;
	}
	public String getRegion() {
		return region;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getStreet() {
		return street;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}	
	/**
	 * Wraps firstName, street, phone, province and rate in that order, each between decoded prefix
	 * and suffix text, with decoded text at the very start and end. Because no null check is made,
	 * StringBuffer writes a null field as the four letters null.
	 */
	public String formatSummary() {
		StringBuffer sbReturn = new StringBuffer();
		sbReturn.append( StringDecoder.decode("") );
		sbReturn.append( StringDecoder.decode("") ).append(firstName).append( StringDecoder.decode("") );
		sbReturn.append( StringDecoder.decode("") ).append(street).append( StringDecoder.decode("") );
		sbReturn.append( StringDecoder.decode("") ).append(phone).append( StringDecoder.decode("") );
		sbReturn.append( StringDecoder.decode("") ).append(province).append( StringDecoder.decode("") );
		sbReturn.append( StringDecoder.decode("") ).append(rate).append( StringDecoder.decode("") );
		sbReturn.append( StringDecoder.decode("") );
		return sbReturn.toString();
	}
	public String getMobile() {
		return rate;
	}
	public void setCompany(String company) {
		this.company = company;
	}	
}
