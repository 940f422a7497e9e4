/*
 * Splits a raw address string into an address part plus a first and last name, returned together
 * in a ParsedAddress. parse pulls the address out with a regex match, then tests the original
 * string against a series of markers in fixed order; the first marker found decides how the names
 * are cut out, and the last token is the fallback. isValid runs parse again and checks the
 * extracted address for markers. The input is set only by the constructor, so repeated calls see
 * the same string.
 */
package com.velronia.commons.util.address;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatcher;

/**
 * This class is responsible for parsing a stand-alone address or a composite address.
 * @see #parse()
 */
public class AddressParser {
	private String address;

	public ParsedAddress parse()  {
		String orig = address;
		
		ParsedAddress addr = new ParsedAddress(address);
		
		// A null input gives a ParsedAddress whose address and name fields are empty strings.
		if (address == null) return addr;

		// This local shadows the field, so this.address below still means the unparsed input.
		String address = RegexMatcher.findMatch(this.address, unnamed.I.d(""));
		
		// Drops the first character only when the match is longer than two characters: a
		// three-character match keeps its last two, and a two-character match is kept whole.
		if (address != null && address.length() > 2) address = address.substring(1);
		addr.address = address;
		
		try {
			if (orig.contains(unnamed.I.d(""))) {
				orig = orig.substring(orig.indexOf(unnamed.I.d("")));
				String parts[] = orig.split(unnamed.I.d(""))[0].split(unnamed.I.d(""));
				addr.firstName = parts[0];				
				addr.lastName = parts[1];
				return addr;
			}
		
			if (orig.contains("")) {
				// Cut the address off at the second ';'
				int pos1 = address.indexOf(';');
				if (pos1 > 0) {
					int pos2 = address.indexOf(';', pos1 + 1);
					if (pos2 > 0) {
						// For "a;b;c", pos1 is 1 and pos2 is 3, giving "a;b"; with only one ';'
						// the text is kept whole.
						address = address.substring(0, pos2); // from 0 to pos2, not inclusive
					}
				}
				
				addr.address = address;
				addr.firstName = "";
				
				String name = RegexMatcher.findMatch(this.address, unnamed.I.d(""));
				if (name != null && name.length() > unnamed.I.d("").length()) {
					// Removes a prefix as long as the marker string, leaving the text after it as
					// the last name.
					name = name.substring(unnamed.I.d("").length());
					addr.lastName = name;
				} else {
					addr.lastName = "";
				}
				
				return addr;
			}
		
			if (orig.contains("")) {
				addr.address = "";
				addr.firstName = "";
				addr.lastName = "";
				return addr;
			}
			
			if (orig.contains(unnamed.I.d(""))) {
				orig = orig.substring(orig.indexOf(unnamed.I.d("")));
				String parts[] = orig.split(unnamed.I.d(""))[0].split("");
				addr.firstName = ""; // leave it blanks			
				// If the split yields a single piece, parts[1] throws and the catch below returns
				// the fields set so far.
				addr.lastName = parts[1];			
				return addr;
			}
			
			if (orig.contains(unnamed.I.d(""))) {
				orig = orig.substring(orig.indexOf(unnamed.I.d("")));
				String parts[] = orig.split(unnamed.I.d(""))[0].split("");
				addr.firstName = parts[0];				
				addr.lastName = parts[1];
				return addr;
			}	

			if (orig.contains(unnamed.I.d(""))) {
				orig = orig.substring(orig.indexOf(unnamed.I.d("")));
				String parts[] = orig.split(unnamed.I.d(""))[0].split("");
				addr.firstName = parts[0];				
				addr.lastName = parts[1];
				return addr;
			}
			
			if (orig.contains(unnamed.I.d(""))) {
				orig = orig.substring(orig.indexOf(unnamed.I.d("")));
				String parts[] = orig.split(unnamed.I.d(""))[0].split("");
				addr.firstName = parts[0];				
				addr.lastName = parts[1];
				return addr;
			}
			
			if (orig.contains(unnamed.I.d(""))) {
				orig = orig.substring(orig.indexOf(unnamed.I.d("")));
				String parts[] = orig.split(unnamed.I.d(""))[0].split("");
				addr.firstName = parts[0];				
				addr.lastName = parts[1];
				return addr;
			}	
		
			if (orig.contains(unnamed.I.d(""))) {
				orig = orig.substring(orig.indexOf(unnamed.I.d("")));
				String parts[] = orig.split(unnamed.I.d(""))[0].split("");
				addr.firstName = parts[0];				
				addr.lastName = parts[1];
				return addr;
			}
			
			// Take the names from the last token
			String tokens[] = orig.split(unnamed.I.d(""));
			// With fewer than two pieces, the whole last token becomes the first name.
			if (tokens[tokens.length - 1].contains("")) {
				String token[] = tokens[tokens.length -1].split("");
				if (token.length >= 2) {
					addr.firstName = token[0];
					addr.lastName = token[1];	
					return addr;
				} else{
					addr.firstName = tokens[tokens.length -1];
					addr.lastName = "";
					return addr;
				}		
			} else {
				addr.firstName = tokens[tokens.length -1];
				addr.lastName = "";
				return addr;
			}
		} catch (Throwable t) {			
			// Any failure is logged with the raw input, and the partly filled result is still
			// returned.
			LoggingFW.log(30000, this, unnamed.I.d("") + this.address);			
		}
		
		return addr;
				
	}

	/**
	 * Returns true if the parsed address contains one of the expected markers.
	 * @return
	 */
	public boolean isValid() {
		// Parses again on every call and does not cache the result.
		ParsedAddress out = parse();
		if (out.address == null)  return false;
		
		String in = out.address;	
		
		if (in.toLowerCase().contains(unnamed.I.d(""))) {
			return true;
		}
		if (in.toLowerCase().contains(unnamed.I.d(""))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Constructor that stores the address to parse
	 * @param address
	 */
	public AddressParser(String address){
		this.address = address;
	}
}
