package com.velronia.core.comparator;

import com.velronia.core.util.misc.NumberParser;
import com.velronia.commons.exception.InvalidInputException;

import java.util.Comparator;

/**
* This comparator compares the numeric contents of the strings. If either string cannot be parsed as a number,
* the two strings are compared lexicographically instead.
*/
public class NumericStringComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return 0;
		}
		try {
			return Long.compare(NumberParser.parseLong(s1), NumberParser.parseLong(s2));
		} catch(InvalidInputException nase) {
			// If s1 and s2 are not numbers, just compare them lexicographically
			return s1.compareTo(s2);
		}
	}

}
