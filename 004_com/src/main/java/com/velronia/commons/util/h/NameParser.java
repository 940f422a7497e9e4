/*
 * Splits one input string into the prefix, first name and last name of a ParsedName. parse starts
 * from a ParsedName whose fields are empty, takes the prefix from the first regex match, then runs
 * the first branch whose contains test the input passes and cuts the names out of the text from
 * that point with split. Any throwable raised while cutting is caught and logged with the input,
 * and the partly filled ParsedName is still returned.
 */
package com.velronia.commons.util.h;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

public class NameParser {

	private String input;

	public NameParser(String input) {
		this.input = input;
	}

	public ParsedName parse() {
		String source = input;
		ParsedName gn = new ParsedName(input);

		// A null input gives back the ParsedName with empty prefix and names and a null source.
		if (input == null)
			return gn;

		// Account for prefix
		String prefix = RegexUtil.firstMatch(input, decode(""));
		// A match longer than two characters loses its first character; shorter matches and null
		// are stored unchanged.
		if (prefix != null && prefix.length() > 2)
			prefix = prefix.substring(1);
		gn.prefix = prefix;

		try {
			if (source.contains(decode(""))) {
				int i = source.indexOf(decode(""));
				String firstPart = source.substring(i);
				firstPart = firstPart.split(decode(""))[0];
				String[] tmp = firstPart.split(" ");
				// When the part holds no space, tmp[1] throws; the catch then leaves firstName set
				// and lastName still empty from the constructor.
				gn.firstName = tmp[0];
				gn.lastName = tmp[1];
			} else if (source.contains("")) {

				// Cut the prefix off at its second ';'
				int i = prefix.indexOf(';');
				// Searching again from i + 1 finds the second ';'; for "a;b;c" i goes 1 then 3,
				// giving "a;b", while a prefix with fewer than two ';' is kept whole.
				if (i > 0)
					i = prefix.indexOf(';', i + 1);
				if (i > 0)
					prefix = prefix.substring(0, i);
				gn.prefix = prefix;

				gn.firstName = "";
				String s = RegexUtil.firstMatch(input, decode(""));
				// The match must be longer than the decoded lead text, so stripping that text
				// leaves at least one character; otherwise lastName is set empty.
				if (s != null && s.length() > decode("").length())
					gn.lastName = s.substring(decode("").length());
				else
					gn.lastName = "";
			} else if (source.contains("")) {

				gn.prefix = "";
				gn.firstName = "";
				gn.lastName = "";
			} else if (source.contains(decode(""))) {

				int i = source.indexOf(decode(""));
				String firstPart = source.substring(i);
				firstPart = firstPart.split(" ")[0];
				String[] tmp = firstPart.split("");
				gn.firstName = "";
				gn.lastName = tmp[1];
			} else if (source.contains(decode(""))) {

				int i = source.indexOf(decode(""));
				String firstPart = source.substring(i);
				firstPart = firstPart.split(" ")[0];
				String[] tmp = firstPart.split("");
				gn.firstName = tmp[0];
				gn.lastName = tmp[1];
			} else if (source.contains(decode(""))) {

				int i = source.indexOf(decode(""));
				String firstPart = source.substring(i);
				firstPart = firstPart.split(" ")[0];
				String[] tmp = firstPart.split("");
				gn.firstName = tmp[0];
				gn.lastName = tmp[1];
			} else if (source.contains(decode(""))) {

				int i = source.indexOf(decode(""));
				String firstPart = source.substring(i);
				firstPart = firstPart.split(" ")[0];
				String[] tmp = firstPart.split("");
				gn.firstName = tmp[0];
				gn.lastName = tmp[1];
			} else if (source.contains(decode(""))) {

				int i = source.indexOf(decode(""));
				String firstPart = source.substring(i);
				firstPart = firstPart.split(" ")[0];
				String[] tmp = firstPart.split("");
				gn.firstName = tmp[0];
				gn.lastName = tmp[1];
			} else {
				// With no marker matched, only the last space-separated token is taken as the
				// name.
				String[] tmp = source.split(" ");
				String firstPart = tmp[tmp.length - 1];
				if (firstPart.contains("")) {
					tmp = firstPart.split("");
					// Fewer than two pieces keeps the whole token as firstName and leaves lastName
					// empty.
					if (tmp.length >= 2) {
						gn.firstName = tmp[0];
						gn.lastName = tmp[1];
					} else {
						gn.firstName = firstPart;
						gn.lastName = "";
					}
				} else {
					gn.firstName = firstPart;
					gn.lastName = "";
				}
			}
		} catch (Throwable t) {
			// Logs the input with this parser, then falls through to return whatever fields were
			// set before the failure.
			LoggingFW.log(30000, this, decode("") + input);
		}

		return gn;
	}
}
