package com.velronia.sradef.search;

import com.velronia.commons.util.f.TextRange;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the matches of a regular expression (case-insensitive) in a text.
 */
public final class PatternMatcher {

	private PatternMatcher() {
	}

	/**
	 * Adds one TextRange per match, in ascending order, to result.
	 * @return the number of matches
	 */
	public static int findMatches(String text, String pattern, List<TextRange> result) {
		Matcher m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(text);
		int count = 0;
		while (m.find()) {
			if (m.end() == m.start()) {
				continue;
			}
			result.add(new TextRange(m.start(), m.end(), m.group()));
			count++;
		}
		return count;
	}
}
