/*
 * Stores the fields of an invoice header as strings, plus an int precision. Each field has a plain
 * getter and setter that keeps the value as given. buildSummary and buildDetails each read a
 * different subset of the fields and join them with decoded text pieces into one string. Neither
 * method changes state, so each reflects whatever the setters have stored at the moment of the
 * call, in any order.
 */
package com.velronia.sradef.invoice;

import unnamed.StringDecoder;

public class InvoiceHeader {
	
	/**
	 * Every string field stays null until its setter runs; no setter checks or trims its argument,
	 * so null and empty strings are stored unchanged.
	 */
	protected String invoiceNumber;
	protected String dueDate;
	protected String companyName;
	protected String companyAddress;
	protected String companyCity;
	protected String companyZip;
	protected String companyCountry;
	protected String customerName;
	protected String customerPhone;
	protected String sellerName;
	protected String customerId;
	protected String reference;
	protected String orderDate;
	protected String paymentTerms;
	protected String notes;


	protected String signature;
	protected String footer;
	protected String taxId;
	protected String companyEmail;
	protected String fax;
	protected String website;
	protected String currency;

	public static final int MODE_DEFAULT = 1;
	public static final int MODE_SIMPLE = 2;
	public static final int MODE_FULL = 3;
	public static final int MODE_CUSTOM = 4;

	protected String bankAccount;
	
	/**
	 * Defaults to 0; this class only stores and returns it and does no rounding with it.
	 */
	protected int precision;
	
	public void setCompanyCity(String city){
		this.companyCity = city;
	}
	
	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public void setCompanyZip(String zipCode){
		companyZip = zipCode;
	}
	/**
	 * @param precision the precision to set
	 */
	public void setPrecision(int precision) {
		this.precision = precision;
	}
	public String getSellerName() {
		return sellerName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getFooter(){
		return this.footer;
	}
	public String getCompanyCountry() {
		return companyCountry;
	}

	public void setSignature(String signature){
		this.signature = signature;
	}
	
	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getCompanyEmail() {
		return companyEmail;
	}

	/**
	 * @return the precision
	 */
	public int getPrecision() {
		return precision;
	}
	public void setCustomerName(String name){
		this.customerName = name;
	}
	
	public String getFax(){
		return this.fax;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public String getNotes() {
		return notes;
	}

	public void setTaxId(String tax){
		this.taxId = tax;
	}

	public String getTaxId() {
		return taxId;
	}

	public String getSignature() {
		return signature;
	}



	public void setCustomerId(String custId){
		this.customerId = custId;
	}
	
	public void setInvoiceNumber(String invoice){
		this.invoiceNumber = invoice;
	}


	public void setFax(String fax){
		this.fax = fax;
	}

	public String getReference() {
		return reference;
	}

	/**
	 * Returns the same value that setCompanyZip stores.
	 */
	public String getCompanyZipValue() {
		return companyZip;
	}
	
	public String getCompanyAddress() {
		return companyAddress;
	}



	public void setCompanyEmail(String email){
		this.companyEmail = email;
	}
	
	public String getPaymentTerms() {
		return paymentTerms;
	}



	public String getBankAccount() {
		return bankAccount;
	}

	public String getCustomerId() {
		return customerId;
	}


	/**
	 * Covers invoice number, customer id, company country, reference and customer phone, each
	 * wrapped between two decoded pieces, with one more piece before and after the whole.
	 */
	public String buildSummary(){
		
		StringBuffer sb = new StringBuffer();

		sb.append(StringDecoder.d("" ));
		// Null fields are not replaced here: StringBuffer.append writes the four characters null,
		// unlike buildDetails, which substitutes an empty string.
		sb.append(StringDecoder.d("" )).append(invoiceNumber).append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" )).append(customerId).append(StringDecoder.d(""));
		sb.append(StringDecoder.d("" )).append(companyCountry).append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" )).append(reference).append(StringDecoder.d(""));
		sb.append(StringDecoder.d("" )).append(customerPhone).append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));

		return (sb.toString());
	}


	public void setPaymentTerms(String terms){
		this.paymentTerms = terms;
	}


	public void setCustomerPhone(String phone){
		this.customerPhone = phone;
	}


	public String getCompanyCity() {
		return companyCity;
	}



	public void setBankAccount(String bankinfo){
		this.bankAccount = bankinfo;
	}


	public void setCompanyAddress(String address){
		this.companyAddress = address;
	}
	
	/**
	 * Covers company name, bank account, seller name, signature, tax id and payment terms; each
	 * null field becomes an empty string, so no field contributes the text null.
	 */
	public String buildDetails(){
		
		StringBuffer sb = new StringBuffer();

		sb.append(this.companyName == null ? "" : this.companyName)
			.append(StringDecoder.d("" )).append(this.bankAccount == null ? "" : this.bankAccount ).append(StringDecoder.d(""));
		// The literal empty string between seller name and signature adds nothing, so those two
		// values are joined directly: seller ab and signature cd give abcd.
		sb.append(sellerName == null ? "" : sellerName ).append("").append(this.signature == null ? "" : this.signature)
			.append(StringDecoder.d("")).append( this.taxId == null ? "" :this.taxId ).append(StringDecoder.d("" ));
		sb.append(this.paymentTerms == null ? "" : this.paymentTerms  ).append(StringDecoder.d(""));

		return (sb.toString());
	}

	public void setReference(String ref){
		this.reference = ref;
	}
	
	public void setCompanyName(String name){
		this.companyName = name;
	}

	public void setNotes(String notes){
		this.notes = notes;
	}
	
	public void setCompanyCountry(String country){
		this.companyCountry = country;
	}


	public void setFooter(String footer){
		this.footer = footer;
	}


	public String getCurrency() {
		return currency;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}
	
	public void setCurrency(String currency){
		this.currency = currency;
	}


	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}


	public void setSellerName(String seller){
		this.sellerName = seller;
	}

}
