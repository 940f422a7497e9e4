/*
 * Wraps one raw address string and splits it into domain, host and local parts held in a
 * ParsedAddress, or checks whether its domain carries an accepted marker. parse() first takes the
 * domain from a regex match. It then tries a fixed chain of contains tests on the source, and the
 * first test that matches decides how host and local are cut out. isValid() calls parse() again on
 * every call and inspects only the domain. The source field is set once by the constructor and
 * only read afterwards, so repeated calls on one parser give results built the same way.
 */
package com.velronia.commons.util.e;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

import unnamed.StringDecoder;

public class AddressParser {

	/**
	 * Raw input as given to the constructor; it may be null, which parse() answers with an
	 * all-empty result.
	 */
	private String source;

	public AddressParser(String a_unparsed) {
		source = a_unparsed;
	}

	/**
	 * Builds a fresh ParsedAddress on each call. Every path returns that same object, with fields
	 * left as "" where no branch filled them. The order of the else-if chain matters: an input
	 * matching several markers is handled only by the first.
	 */
	public ParsedAddress parse() {
		ParsedAddress ret = new ParsedAddress(source);
		if (source == null) return ret;
		
		String domain = RegexUtils.firstMatch(source, StringDecoder.decode(""));
		// Drops the first character of a match longer than two characters, so a 5-character match
		// keeps its last 4. When there is no match, the domain stays null and is stored as null.
		if (domain != null && domain.length() > 2) domain = domain.substring(1);
		ret.domain = domain;

		try {
			if (source.contains(StringDecoder.decode("")) ) {
				String s = source.substring(source.indexOf(StringDecoder.decode("")));
				s = s.split(StringDecoder.decode(""))[0];
				String parsed[] = s.split(StringDecoder.decode(""));
				ret.host = parsed[0];
				ret.local = parsed[1];
				return ret;
			} else if (source.contains("")) {

				// Keeps the domain only up to its second ';'. For example, "a;b;c" becomes "a;b",
				// while a domain with one ';' or none is left whole.
				int q1 = domain.indexOf(';');

				if (q1 > 0) {
					int q2 = domain.indexOf(';', q1 + 1);
					if (q2 > 0) {
						domain = domain.substring(0, q2);
					}
				}

				ret.domain = domain;
				ret.host = "";

				// The local part is whatever follows a decoded prefix in the regex match. When the
				// match is missing or no longer than that prefix, local becomes "".
				String s = RegexUtils.firstMatch(source, StringDecoder.decode(""));
				if (s != null 
						&& s.length() > StringDecoder.decode("").length() ) {
					ret.local = s.substring(StringDecoder.decode("").length());
				} else {
					ret.local = "";
				}
				return ret;
			} else if (source.contains("")) {
				ret.domain = "";
				ret.host = "";
				ret.local = "";
				return ret;
			} else if (source.contains(StringDecoder.decode("")) ) {
				String s = source.substring(source.indexOf(StringDecoder.decode("")));
				s = s.split(StringDecoder.decode(""))[0];
				String parsed[] = s.split("");
				ret.host = "";
				ret.local = parsed[1];
				return ret;
			} else if (source.contains(StringDecoder.decode("")) ) {
				String s = source.substring(source.indexOf(StringDecoder.decode("")));
				s = s.split(StringDecoder.decode(""))[0];
				String parsed[] = s.split("");
				ret.host = parsed[0];
				ret.local = parsed[1];
				return ret;
			} else if (source.contains(StringDecoder.decode("")) ) {
				String s = source.substring(source.indexOf(StringDecoder.decode("")));
				s = s.split(StringDecoder.decode(""))[0];
				String parsed[] = s.split("");
				ret.host = parsed[0];
				ret.local = parsed[1];
				return ret;
			} else if (source.contains(StringDecoder.decode("")) ) {
				String s = source.substring(source.indexOf(StringDecoder.decode("")));
				s = s.split(StringDecoder.decode(""))[0];
				String parsed[] = s.split("");
				ret.host = parsed[0];
				ret.local = parsed[1];
				return ret;
			} else if (source.contains(StringDecoder.decode("")) ) {
				String s = source.substring(source.indexOf(StringDecoder.decode("")));
				s = s.split(StringDecoder.decode(""))[0];
				String parsed[] = s.split("");
				ret.host = parsed[0];
				ret.local = parsed[1];
				return ret;
			} else if (source.contains(StringDecoder.decode("")) ) {
				String s = source.substring(source.indexOf(StringDecoder.decode("")));
				s = s.split(StringDecoder.decode(""))[0];
				String parsed[] = s.split("");
				ret.host = parsed[0];
				ret.local = parsed[1];
				return ret;
			} else {
				// Fallback: only the last piece after splitting on a decoded separator is kept. It
				// is split again, with the first two parts becoming host and local. With fewer
				// than two parts, the whole piece is the host and local is "".
				String arr[] = source.split(StringDecoder.decode(""));
				String a = arr[arr.length - 1];

				if (a.contains("")) {
					arr = a.split("");

					if (arr.length >= 2) {
						ret.host = arr[0];
						ret.local = arr[1];
						return ret;
					}

					ret.host = a;
					ret.local = "";
					return ret;

				} else {
					ret.host = a;
					ret.local = "";
					return ret;
				}
			}

		} catch (Throwable t) {
			// Any Throwable from the branches is caught, for example when a split yields one
			// element and parsed[1] is read. It is logged at level 30000 with the source appended,
			// and the partly filled result is returned.
			LoggingFW.log(30000, this, StringDecoder.decode("") + source);
		}
		return ret;
	}

	/**
	 * Checks whether the parsed domain contains one of the accepted markers.
	 * 
	 * @return true if the address is accepted
	 */
	public boolean isValid() {
		// False when no domain matched. Otherwise the lowercased domain must contain at least one
		// of two decoded markers.
		ParsedAddress p = parse();
		if (p.domain == null) return false;
		String d = p.domain;
		String s = d.toLowerCase();
		if (!s.toLowerCase().contains(StringDecoder.decode("")) 
				&& !s.toLowerCase().contains(StringDecoder.decode("")) )  
		{
			return false;
		}

		return true;
	}

}
