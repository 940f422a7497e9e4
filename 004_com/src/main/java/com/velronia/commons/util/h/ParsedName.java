/*
 * Carries the prefix, first name and last name that NameParser cuts from a source string, plus
 * that source. Fields are package-private, so the parser and its test set and read them directly.
 */
package com.velronia.commons.util.h;

import static unnamed.StringDecoder.decode;

public class ParsedName {
	String prefix, firstName, lastName, source;
	
	ParsedName(String source) {
		this.prefix = "";
		this.firstName = "";
		this.lastName = "";
		this.source = source;
	}
	
	ParsedName(String source, String prefix, String firstName, String lastName) {
		this.prefix = prefix;
		this.firstName = firstName;
		this.lastName = lastName;
		this.source = source;
	}
	
	public String getSource() {
		// A null source reads back as an empty string; the other getters return their fields
		// unchanged, so they may be null.
		return source == null? "" : source;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
	
	public String getPrefix() {
		return prefix;
	}
	public String getGender() {
		// Maps the prefix to a label through case-insensitive substring tests, taking the first
		// test that passes and a fallback label when none do.
		if ( prefix == null )
			return "";
		
		if ( prefix.toLowerCase().contains( decode("") ))
			return decode("");
		if ( prefix.toLowerCase().contains( decode("") ))
			return decode("");
		if ( prefix.toLowerCase().contains( "" ))
			return decode("");
		
		if ( prefix.toLowerCase().contains( "" ))
			return decode("");
		if ( prefix.toLowerCase().contains( decode("") ))
			return decode("");
		if ( prefix.toLowerCase().contains( decode("") ))
			return decode("");
		return decode("");
	}
}
