/*
 * Splits a full name string into a title, a first name and a last name, and returns them as a
 * ParsedName. parse first picks out a title with a regex. It then tests the raw string against a
 * chain of markers in fixed order; each marker has its own way of cutting out the names, and
 * splitting the last word on spaces is the fallback. hasTitle runs parse again on every call and
 * looks only at the resulting title.
 */
package com.velronia.commons.util.name;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.text.regex.RegexUtils;

import unnamed.StringDecoder;

public class NameParser {
	private String fullName;

	public NameParser(final String fullName) {
		this.fullName = fullName;
	}

	/**
	 * True when the lowercased title contains either of two decoded markers; a null title, which
	 * parse leaves when the regex finds nothing, gives false.
	 */
	public boolean hasTitle() {
		final ParsedName np = parse();
		if (np.getTitle() == null)
			return false;
		final String title = np.getTitle();
		if (title.toLowerCase().contains(StringDecoder.decode(""))
				|| title.toLowerCase().contains(StringDecoder.decode("")))
			return true;
		return false;
	}

	public ParsedName parse() {
		final String NAME_SEPARATOR = StringDecoder.decode("");
		final String FIRST_LAST_SEPARATOR = "";
		final String ORIGINAL_NAME = fullName;
		String t;
		// Created before the null check, so a null input still returns an object with empty title
		// and names.
		ParsedName retVal = new ParsedName(fullName);
		if (fullName == null)
			return retVal;
		// The match keeps its text without the first character
		String matchedTitle = RegexUtils.firstMatch(fullName, StringDecoder.decode(""));
		// Only matches longer than two characters are trimmed: a 4-character match keeps its last
		// 3, while 1- or 2-character matches stay whole.
		if (matchedTitle != null && matchedTitle.length() > 2) matchedTitle = matchedTitle.substring(1);
		t = matchedTitle;
		retVal.title = t;
		try {
			// Names come from the first separator-delimited piece after the marker position: its
			// first word is the first name and its second word is the last name.
			if (fullName.contains(NAME_SEPARATOR)) {
				final String substr = fullName.substring(fullName.indexOf(StringDecoder.decode("")));
				final String[] toks = substr.split(NAME_SEPARATOR);
				final String[] nToks = toks[0].split(" ");
				retVal.firstName = nToks[0];
				retVal.lastName = nToks[1];
			} else if (fullName.contains("")) {
				// Cuts the title at its second semicolon when the first one is past index 0; for
				// example, a;b;c gives a1 = 1, a2 = 3 and title a;b.
				int a1 = t.indexOf(';');
				int a2 = -1;
				if (a1 > 0) {
					a2 = t.indexOf(';', a1 + 1);
					if (a2 > 0) {
						t = t.substring(0, a2);
					}
				}
				retVal.title = t;
				retVal.firstName = "";
				matchedTitle = RegexUtils.firstMatch(fullName, StringDecoder.decode(""));
				if (matchedTitle != null && matchedTitle.length() > StringDecoder.decode("").length())
					retVal.lastName = matchedTitle.substring(StringDecoder.decode("").length());
				else
					retVal.lastName = "";
			} else if (fullName.contains("")) {
				retVal.title = "";
				retVal.firstName = "";
				retVal.lastName = "";
			} else if (fullName.contains(StringDecoder.decode(""))) {
				// Only the last name is filled here, from the second piece of the first word after
				// the marker.
				final String sub = fullName.substring(fullName.indexOf(StringDecoder.decode("")));
				final String comp = sub.split(" ")[0];
				final String[] nameTokens = comp.split("");
				retVal.firstName = "";
				retVal.lastName = nameTokens[1];
			} else if (fullName.contains(StringDecoder.decode(""))) {
				final String sub = fullName.substring(fullName.indexOf(StringDecoder.decode("")));
				final String comp = sub.split(" ")[0];
				final String[] nameTokens = comp.split("");
				retVal.firstName = nameTokens[0];
				retVal.lastName = nameTokens[1];
			} else if (fullName.contains(StringDecoder.decode(""))) {
				final String sub = fullName.substring(fullName.indexOf(StringDecoder.decode("")));
				final String comp = sub.split(" ")[0];
				final String[] nameTokens = comp.split("");
				retVal.firstName = nameTokens[0];
				retVal.lastName = nameTokens[1];
			} else if (fullName.contains(StringDecoder.decode(""))) {
				final String sub = fullName.substring(fullName.indexOf(StringDecoder.decode("")));
				final String comp = sub.split(" ")[0];
				final String[] nameTokens = comp.split("");
				retVal.firstName = nameTokens[0];
				retVal.lastName = nameTokens[1];
			} else if (fullName.contains(StringDecoder.decode(""))) {
				final String sub = fullName.substring(fullName.indexOf(StringDecoder.decode("")));
				final String comp = sub.split(" ")[0];
				final String[] nameTokens = comp.split("");
				retVal.firstName = nameTokens[0];
				retVal.lastName = nameTokens[1];
			} else if (fullName.contains(StringDecoder.decode(""))) {
				final String sub = fullName.substring(fullName.indexOf(StringDecoder.decode("")));
				final String comp = sub.split(" ")[0];
				final String[] nameTokens = comp.split("");
				retVal.firstName = nameTokens[0];
				retVal.lastName = nameTokens[1];
			} else {
				// The last space-separated word supplies the names: it is a single first name
				// unless it splits into two or more pieces.
				final String[] toks = fullName.split(" ");
				final String lastToken = toks[toks.length - 1];
				if (lastToken.contains(FIRST_LAST_SEPARATOR)) { // the last token may hold both names
					final String[] nTks = lastToken.split(FIRST_LAST_SEPARATOR);
					if (nTks.length >= 2) {
						retVal.firstName = nTks[0];
						retVal.lastName = nTks[1];
					} else {
						retVal.firstName = lastToken;
						retVal.lastName = "";
					}
				} else {
					retVal.firstName = lastToken;
					retVal.lastName = "";
				}
			}
			return retVal;
		} catch (final Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + ORIGINAL_NAME);
		}
		return retVal;
	}
}
