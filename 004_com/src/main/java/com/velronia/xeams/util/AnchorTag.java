/*
 * Holds a link's href and text, and builds one from HTML source by scanning characters through a
 * small state machine. parseAnchor finds an opening marker, collects the attribute value after the
 * first '=' into href and the characters after the tag's closing '>' into text, then trims both.
 * equals compares both fields ignoring case, and toString wraps them in fixed literals.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;

public class AnchorTag {

	private String text;
	private String href;

	/**
	 * Prints the result of parsing each sample string; the first parse failure skips all the
	 * samples after it.
	 */
	public static void main(String args[]) {
		try {
			System.out.println(parseAnchor(unnamed.h.k("")).toString());
			System.out.println(parseAnchor(unnamed.h.k("")).toString());
			System.out.println(parseAnchor(unnamed.h.k("")).toString());
			System.out.println(parseAnchor(unnamed.h.k("")).toString());
			System.out.println(parseAnchor(unnamed.h.k("")).toString());
			System.out.println(parseAnchor(unnamed.h.k("")).toString());
			System.out.println(parseAnchor(unnamed.h.k("")));
			System.out.println(parseAnchor(unnamed.h.k("")));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	public String getText() {
		return text;
	}

	public String getHref() {
		return href;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return new StringBuilder(unnamed.h.k("")).append(href).append(unnamed.h.k("")).append(text).append(unnamed.h.k("")).toString();
	}
	
	@Override
	public boolean equals(Object a) {
		if(a instanceof AnchorTag) {
			if(this.href.equalsIgnoreCase(((AnchorTag)a).href)) {
				if(this.text.equalsIgnoreCase(((AnchorTag)a).text)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public static AnchorTag parseAnchor(String anchor) throws VelroniaException {
		anchor = anchor.replaceAll(unnamed.h.k(""), "");
		// Replace line breaks with spaces
		anchor = anchor.replaceAll("\r\n", " ");

		AnchorTag a = new AnchorTag();

		// The search uses a lowercased copy so the marker matches in any case, while the cut below
		// is taken from the original; with no match the call fails with code 1.
		int startIndex = anchor.toLowerCase().indexOf(unnamed.h.k(""));
		if (startIndex == -1) {
			throw new VelroniaException(unnamed.h.k(""), 1);
		}

		String temp = anchor.substring(startIndex + 3);
		StringBuffer val = new StringBuffer();
		StringBuffer text = new StringBuffer();

		int state = 0;
		final int START = 0, AFTER_EQUAL = 1, IN_VALUE = 2, END = 4, TEXT = 5;
		char array[] = temp.toCharArray();
		for (int ii = 0; ii < array.length; ii++) {
			switch (array[ii]) {
			case '<':
				if (state == TEXT) {
					// Only a lowercase "</a>" with all four characters present moves to END; the
					// length check keeps the look-ahead in bounds, and any other '<' stays in the
					// text.
					if (array.length > ii + 3 && array[ii + 1] == '/' && array[ii + 2] == 'a' && array[ii + 3] == '>') {
						state = END;
					} else {
						text.append(array[ii]);
					}
				}
				break;
			case '=':
				if (state == START) {
					state = AFTER_EQUAL;
				} else if (state == TEXT) {
					text.append(array[ii]);
				}
				break;
			case '"':
			case '\'':
				if (state == IN_VALUE) {
					state = END;
					break; // end quote found
				} else if (state == AFTER_EQUAL) {
					state = IN_VALUE;
				} else if (state == TEXT) {
					text.append(array[ii]);
				}
				break;
			case '>':
				if (state == END || state == IN_VALUE) {
					state = TEXT;
				} else if (state == TEXT) {
					text.append(array[ii]);
				}
				break;
			default:
				if (state == IN_VALUE) {
					val.append(array[ii]); // get text between quote
				} else if (state == TEXT) {
					text.append(array[ii]);
				}
				// An unquoted value begins at the first non-space after '=' and runs to '>', so
				// =x.html>Hi gives href x.html and text Hi.
				if (state == AFTER_EQUAL) {
					if (array[ii] != ' ') {
						state = IN_VALUE;
						val.append(array[ii]); // get text between quote
					}
				}
				break;
			}
		}
		a.setHref(val.toString().trim());
		a.setText(text.toString().trim());
		return a;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
