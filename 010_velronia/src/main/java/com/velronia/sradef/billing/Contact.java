/*
 * Holds a buyer's name, address, contact and order details as plain mutable fields, each read and
 * set through its own accessor, which stores the value as given with no checks. Two methods build
 * text from these fields: formatFullName joins selected name and contact fields, and toSummary
 * wraps order-related fields between decoded fixed strings. Neither caches its result; each call
 * builds a new string from the current field values.
 */
package com.velronia.sradef.billing;

import unnamed.StringDecoder;

public class Contact {

	/**
	 * Address parts are stored as given, including null.
	 */
	protected String state;
	protected String city;
	protected String street;
	protected String region;
	protected String fax;
	protected String website;
	protected String salutation;
	protected String nickname;
	protected String lastName;
	protected String firstName;
	protected String middleName;
	protected String title;
	protected String phone;
	protected String email;
	protected String postalCode;
	protected String country;
	protected String countryCode;
	protected String currency;
	
	/**
	 * Free text that neither formatting method includes.
	 */
	protected String notes;

	/**
	 * Both ids are kept as strings; only orderId appears in toSummary.
	 */
	protected String orderId;
	protected String customerId;

	/**
	 * Each address is one whole string; only shippingAddress appears in toSummary.
	 */
	protected String billingAddress;
	protected String shippingAddress;

	/**
	 * Stored as set; no method of this class changes it.
	 */
	protected int itemCount;
	
	public final static int TYPE_ONE = 1;
	public final static int TYPE_TWO = 2;
	public final static int TYPE_THREE = 3;
	public final static int TYPE_FOUR = 4;
	
	
	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCurrency(String a) {
		currency = a;
	}
	
	public void setOrderId(String ordId) {
		orderId = ordId;
	}
	
	public String getCountry() {
		return country;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getFax() {
		return fax;
	}
	
	public void setRegion(String a) {
		region = a;
	}
	
	public String formatFullName() {
	
		// Joins title, website, firstName, email, lastName and street in that order, with a space
		// or a decoded separator after each. Any null field becomes an empty string, so a contact
		// with every field null yields only the spaces and separators.
		StringBuffer result = new StringBuffer();
		result.append(title == null ? "" : title).append(" ").append(website == null ? "" : website).append(StringDecoder.decode(""));
		result.append(firstName == null ? "" : firstName).append(StringDecoder.decode("")).append(email == null ? "" : email).append(" ").append(lastName == null ? "" : lastName).append(StringDecoder.decode(""));
		result.append(street == null ? "" : street).append(StringDecoder.decode(""));
	
		return result.toString();
	}
	
	public void setItemCount(int a) {
		itemCount = a;
	}
	
	public void setStreet(String a) {
		street = a;
	}
	
	public void setTitle(String a) {
		title = a;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setEmail(String a) {
		email = a;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String a) {
		firstName = a;
	}
	
	public void setSalutation(String a) {
		salutation = a;
	}
	
	/**
	 * Builds a summary text from the order fields.
	 */
	public String toSummary() {

		// Each field sits between two decoded fixed strings, in the order countryCode, orderId,
		// shippingAddress, nickname, country. There is no null check here, unlike in
		// formatFullName, so StringBuffer.append writes a null field as the text null.
		StringBuffer summary = new StringBuffer();
		// This append and the final one add decoded text around the whole set of fields.
		summary.append(StringDecoder.decode(""));

		summary.append(StringDecoder.decode("")).append(this.countryCode).append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(this.orderId).append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(shippingAddress).append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(nickname).append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(country).append(StringDecoder.decode("")); 
		summary.append(StringDecoder.decode(""));

		return summary.toString();
	}
	
	public void setCity(String a) {
		city = a;
	}
	
	public String getSalutation() {
		return salutation;
	}
	
	public String getOrderId() {
		return orderId;
	}
	
	public void setCountry(String a) {
		country = a;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public void setState(String a) {
		state = a;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public void setShippingAddress(String a) {
		shippingAddress = a;
	}
	
	public String getCustomerId() {
		return customerId;
	}
	
	public void setLastName(String a) {
		lastName = a;
	}
	
	public String getPostalCode() {
		return postalCode;
	}
	
	public void setFax(String a) {
		fax = a;
	}
	
	public String getWebsite() {
		return website;
	}
	
	public void setPhone(String a) {
		phone = a;
	}
	
	public String getState() {
		return state;
	}
	
	public void setPostalCode(String a) {
		postalCode = a;
	}
	
	public int getItemCount() {
		return itemCount;
	}
	
	public void setCountryCode(String a) {
		countryCode = a;
	}
	
	public String getBillingAddress() {
		return billingAddress;
	}
	
	public void setBillingAddress(String a) {
		billingAddress = a;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public void setCustomerId(String a) {
		customerId = a;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public void setMiddleName(String a) {
		middleName = a;
	}
	
	public String getStreet() {
		return street;
	}
	
	public void setNickname(String a) {
		nickname = a;
	}
	
	public String getShippingAddress() {
		return shippingAddress;
	}
	
	public void setWebsite(String a) {
		website = a;
	}
	
	public String getMiddleName() {
		return middleName;
	}
	
	public void setNotes(String a) {
		notes = a;
	}
	
	public String getRegion() {
		return region;
	}
}
