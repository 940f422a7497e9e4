package com.velronia.commons.util.address;

public class ParsedAddress {
	String lastName;
	String firstName;
	String address;
	String original;
	
	/**
	 * The original string without parsing
	 * @return
	 */
	public String getOriginal() {
		if (original == null){
			return "";
		}
		return original;
	}

	/**
	 * The actual email address that was captured from the address blob
	 * @return
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * The parsed first name
	 * @return
	 */
	public String getFirstName() {
		return firstName;
	}
	
	/**
	 * The parsed last name
	 * @return
	 */
	public String getLastName() {
		return lastName;
	}
	
	/**
	 * Returns a provider label derived from the address, or an empty string if none matches
	 * @return
	 */
	public String getProvider() {
		
		if (address == null) return "";
		
		if (address.toLowerCase().contains(unnamed.I.d(""))) {
			return unnamed.I.d("");
		}
		if (address.toLowerCase().contains(unnamed.I.d(""))) {
			return unnamed.I.d("");
		}
		if (address.toLowerCase().contains("")) {
			return unnamed.I.d("");
		}
		if (address.toLowerCase().contains("")) {
			return unnamed.I.d("");
		}
		if (address.toLowerCase().contains(unnamed.I.d(""))) {
			return unnamed.I.d("");
		}
		if (address.toLowerCase().contains(unnamed.I.d(""))) {
			return unnamed.I.d("");
		}
		
		return "";
	}
	
	ParsedAddress(String original, String address, String first, String last) {
		this.address = address;
		this.firstName = first;
		this.lastName = last;
		this.original = original;
	}
	
	ParsedAddress(String original) {
		address = "";
		firstName = "";
		lastName = "";
		this.original = original;
	}
}
