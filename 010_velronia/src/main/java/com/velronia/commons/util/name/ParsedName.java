/*
 * Holds the title, first name, last name and original text, which NameParser fills in through
 * package-private fields. The getters return the fields unchanged, except getOriginal, which turns
 * null into an empty string.
 */
package com.velronia.commons.util.name;

import unnamed.StringDecoder;

public class ParsedName {
	String title;
	String firstName;
	String lastName;
	String original;

	public String getOriginal() {
		if (original == null)
			return "";
		return original;
	}

	public String getTitle() {
		return title;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * Parts start as empty strings; parse may later set the title to null when no title match is
	 * found.
	 */
	ParsedName(String originalIn) {
		title = "";
		firstName = "";
		lastName = "";
		original = originalIn;
	}

	ParsedName(String original, String title, String firstName, String lastName) {
		this.title = title;
		this.firstName = firstName;
		this.lastName = lastName;
		this.original = original;
	}

	/**
	 * Checks the lowercased title against the markers in fixed order and returns the label of the
	 * first one found, or an empty string.
	 */
	public String getGender() {
		if (title == null)
			return "";
		if (title.toLowerCase().contains(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}
		if (title.toLowerCase().contains(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}
		if (title.toLowerCase().contains("")) {
			return StringDecoder.decode("");
		}
		if (title.toLowerCase().contains("")) {
			return StringDecoder.decode("");
		}
		if (title.toLowerCase().contains(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}
		if (title.toLowerCase().contains(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}
		return "";
	}
}
