/*
 * Holds one customer's license record as plain mutable fields with no validation, so unset strings
 * stay null and unset numbers stay 0. Callers fill it field by field through the setters and read
 * it back through the getters. Two accessors derive values instead of returning a field.
 * getStatusLabel turns the numeric status into one of three labels, and getExpiryCode joins months
 * and expiryYear into one string.
 */
package com.velronia.licensing;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

/**
 * An LicenseInfo serves as a container to hold details of a customer
 */
public class LicenseInfo  {

	private String companyName;
	private String productCode; 
	private String address;
	private String comments;
	private String description;
	private String email;
	private String country;
	private String edition ;
	private String ipAddress ;
	private String organization ;
	private String licenseKey ;
	private String licenseCode;
	/**
	 * Month part of the expiry code. getExpiryCode pads it on the left with '0' to a width of 2.
	 */
	private int months ;
	/**
	 * Year part of the expiry code, appended by getExpiryCode without padding.
	 */
	private int expiryYear ;
	/**
	 * Numeric state read by getStatusLabel. The values 1 and 2 each have their own label, and
	 * every other value, including the default 0, shares a third.
	 */
	private int status;

	private String customerName;
	private String notes;
	private String licenseType;
	private String machineId;
	private String phone;
	private String salesRep;
	private String purchaser;
	private int quantity;
	
	
	
	public String getCompanyName() {
		return companyName;
	}
	
	public String getPurchaser() {
		return purchaser;
	}
	public void setPurchaser( String purchaser ) {
		this.purchaser = purchaser;
	}
	public void setCompanyName( String companyName ) {
		this.companyName = companyName;
	}

	public String getAddress() {
		return address;
	}
	public void setAddress( String address ) {
		this.address = address;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry( String country ) {
		this.country = country;
	}
	public int getExpiryYear() {
		return expiryYear;
	}
	public void setExpiryYear( int expiryYear ) {
		this.expiryYear = expiryYear;
	}
	public String getLicenseKey() {
		return licenseKey;
	}
	public void setLicenseKey( String licenseKey ) {
		this.licenseKey = licenseKey;
	}
	public String getLicenseCode() {
		return licenseCode;
	}
	public void setLicenseCode( String licenseCode ) {
		this.licenseCode = licenseCode;
	}
	public String getEdition() {
		return edition;
	}
	public void setEdition( String edition ) {
		this.edition = edition;
	}
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName( String customerName ) {
		this.customerName = customerName;
	}
	public String getStatusLabel() {
		// The checks run 1, then 2, then fall through to the shared label. Negative or unexpected
		// codes therefore still get a label and never throw.
		if ( this.status == 1 ) {
			return StringDecoder.d( "" );
		}
		if ( this.status == 2 ) {
			return StringDecoder.d( "" );
		} 
		return StringDecoder.d( "" );
	}
	public int getStatus() {
		return status;
	}
	public void setStatus( int status ) {
		this.status = status;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail( String email ) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone( String phone ) {
		this.phone = phone;
	}
	public String getMachineId() {
		return machineId;
	}

	/**
	 * Returns the months padded to two digits, followed by the expiry year
	 */
	public String getExpiryCode() {
		// Example with the values used in testSaveLicense: months 3 and expiryYear 2025 give "03"
		// followed by "2025", so "032025". The year is added by plain string concatenation, so a
		// three-digit year would add only three characters.
		return CommonUtil.padLeft( "" + this.months, 2, '0' ) + expiryYear;
	}

	public void setMachineId( String machineId ) {
		this.machineId = machineId;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization( String organization ) {
		this.organization = organization;
	}

	public String getProductCode() {
		return productCode;
	}
	public void setProductCode( String productCode ) {
		this.productCode = productCode;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity( int quantity ) {
		this.quantity = quantity;
	}
	public void setIpAddress( String ipAddress ) {
		this.ipAddress = ipAddress;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setMonths( int months ) {
		this.months = months;
	}
	public int getMonths() {
		return months;
	}
	public String getSalesRep() {
		return salesRep;
	}
	public void setSalesRep( String salesRep ) {
		this.salesRep = salesRep;
	}
	public String getLicenseType() {
		return licenseType;
	}
	public void setLicenseType( String licenseType ) {
		this.licenseType = licenseType;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes( String notes ) {
		this.notes = notes;
	}
	public String getComments() {
		return comments;
	}
	public void setComments( String comments ) {
		this.comments = comments;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription( String description ) {
		this.description = description;
	}

}
