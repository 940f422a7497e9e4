/*
 * Turns a raw user agent string into a UserAgentInfo by testing it against a fixed sequence of
 * markers, where the first marker found decides how family and version are cut out and the method
 * returns at once. When no marker branch returns, family and version come from the last token of
 * the string. isCrawler runs a fresh parse and inspects the extracted agent text. Any exception
 * thrown while cutting tokens is logged and the partly filled info is returned instead of being
 * thrown.
 */
package com.velronia.useragent;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.text.regex.RegexUtils;

import unnamed.StringDecoder;

/**
 * 
 * Parses a raw user agent string.
 * <p>
 * Given the user agent string, this class returns the family, version and the 
 * user agent string in a UserAgentInfo class
 * 
 *
 */
public class UserAgentParser {

	/**
	 * The string given to the constructor; it is never reassigned, so every call to parse or
	 * isCrawler reparses it from scratch.
	 */
	private String input;

	/**
	 * Parses again and tests the lowercased extracted agent text, not the raw input, against two
	 * markers; either one being present gives true.
	 */
	public boolean isCrawler() {
		
		UserAgentInfo p = parse();
		if ( p.userAgent == null ) return false; // Impossible to know
		
		String ua = p.userAgent;
		String lc = ua.toLowerCase();
		if (
				lc.toLowerCase().contains(StringDecoder.decode("")) ||
				lc.toLowerCase().contains(StringDecoder.decode(""))
				){
			return true;
		}
		
		return false;
	}
	
	public UserAgentParser( String input ) {
		this.input = input;
	}
	
	public UserAgentInfo parse() {
		
		String family;

		String input = this.input;
		
		// The one-argument constructor presets userAgent to "", family to "Unknown" and version to
		// "", so a null input returns these defaults untouched.
		UserAgentInfo info = new UserAgentInfo(this.input);

		if ( input  == null ) return info;
		
		// Takes the first regex match and drops its first character only when the match is longer
		// than two characters; when nothing matches, userAgent is left null.
		String sub = RegexUtils.firstMatch(input, StringDecoder.decode(""));
		if ( sub != null && sub.length() > 2 ) sub = sub.substring(1);
		info.userAgent = sub;
		
		try {
			if ( input.contains( StringDecoder.decode("") ) ) { 
				
				// Cuts from the first occurrence of the marker to the end, keeps the part before
				// the first separator and splits that again, so token 0 is the family and token 1
				// the version; a missing token 1 throws ArrayIndexOutOfBoundsException, which the
				// catch below logs.
				String ae = input.substring(input.indexOf(StringDecoder.decode("")));
				String[] tokens = ae.split(StringDecoder.decode(""))[0].split(StringDecoder.decode(""));
				family = tokens[0];
				String version = tokens[1];
				info.family = family;
				info.version = version;
				return info;
				
			} else if ( input.contains("") ) {
				
				int semicolon;
				// Trims sub to just before its second semicolon, e.g. "a;b;c" becomes "a;b"; a
				// null sub throws here and ends in the catch below.
				if ( (semicolon = sub.indexOf(';')) > 0 ) {
					int semicolon2 = sub.indexOf(';', semicolon+1);
					if ( semicolon2 > 0 ) {
						sub = sub.substring(0, semicolon2);
					}
				}
			
				info.userAgent = sub;
				info.family = "";
				
				// The version is whatever follows the decoded prefix in a second regex match; a
				// match no longer than that prefix leaves the version empty.
				sub = RegexUtils.firstMatch(input, StringDecoder.decode(""));
				if ( sub != null && sub.length() > StringDecoder.decode("").length() ) {
					String version = sub.substring(StringDecoder.decode("").length());
					info.version = version;
					return info;
				}
				info.version = "";
				return info;
								
			} else if ( input.contains("") ) {
				
				family = "";
				info.userAgent = family;
				info.family = family;
				info.version = "";
				return info;
								
			} else if ( input.contains( StringDecoder.decode("") ) ) {
				
				String ae = input.substring(input.indexOf(StringDecoder.decode("")));
				String[] tokens = ae.split(StringDecoder.decode(""))[0].split("");
				family = "";
				String version = tokens[1];
				info.family = family;
				info.version = version;
				return info;
				
			} else if ( input.contains( StringDecoder.decode("") ) ) {
				
				String ae = input.substring(input.indexOf(StringDecoder.decode("")));
				String[] tokens = ae.split(StringDecoder.decode(""))[0].split("");
				family = tokens[0];
				String version = tokens[1];
				info.family = family;
				info.version = version;
				return info;
				
			} else if ( input.contains( StringDecoder.decode("") ) ) {
				
				String ae = input.substring(input.indexOf(StringDecoder.decode("")));
				String[] tokens = ae.split(StringDecoder.decode(""))[0].split("");
				family = tokens[0];
				String version = tokens[1];
				info.family = family;
				info.version = version;
				return info;
				
			} else if ( input.contains( StringDecoder.decode("") ) ) {
				
				String ae = input.substring(input.indexOf(StringDecoder.decode("")));
				String[] tokens = ae.split(StringDecoder.decode(""))[0].split("");
				family = tokens[0];
				String version = tokens[1];
				info.family = family;
				info.version = version;
				return info;
				
			} else if ( input.contains( StringDecoder.decode("") ) ) {
				
				String ae = input.substring(input.indexOf(StringDecoder.decode("")));
				String[] tokens = ae.split(StringDecoder.decode(""))[0].split("");
				family = tokens[0];
				String version = tokens[1];
				info.family = family;
				info.version = version;
				return info;
				
			} else if ( input.contains( StringDecoder.decode("") ) ) {
				
				String ae = input.substring(input.indexOf(StringDecoder.decode("")));
				String[] tokens = ae.split(StringDecoder.decode(""))[0].split("");
				family = tokens[0];
				String version = tokens[1];
				info.family = family;
				info.version = version;
				return info;
			}
			
			// Family and version are taken from the last token
			String[] tokens = input.split(StringDecoder.decode(""));
			// Only the last token counts, so anything earlier in the string is ignored on this
			// fallback path.
			String last = tokens[tokens.length-1];
			if ( last.contains("") ) {
				tokens = last.split("");
				// A last token that gives fewer than two parts is used whole as the family, with
				// an empty version.
				if ( tokens.length >= 2 ) {
					family = tokens[0];
					String version = tokens[1];
					info.family = family;
					info.version = version;
				} else {
					info.family = last;
					info.version = "";
				}				
			} else {
				info.family = last;
				info.version = "";
			}
			
		} catch ( Throwable th ) {
			// Catching Throwable means any failure while slicing tokens ends here; info keeps
			// whatever fields were set before the failure, and the raw input is written to the
			// log.
			LoggingFW.log(30000, this, StringDecoder.decode("") + input);
		}

		return info;
		
	}
		
}
