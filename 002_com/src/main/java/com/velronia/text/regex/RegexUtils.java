package com.velronia.text.regex;

import com.velronia.util.TraceRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import unnamed.StringDecoder;

/**
 * Provides helper functions for regular expression processing.
 **/
public class RegexUtils {

	private static final String CLASS_NAME = "com.velronia.v.t.d.M";

	/**
	 * Returns index of the first occurrence of the given regex or -1 if not found.
	 **/
    public static int indexOf(String input, String pattern) {
        List<MatchResult> matchList = new ArrayList<MatchResult>(5); // Instantiate with initial capacity of 5
        if (findAll(input, pattern, matchList) <= 0 || matchList.size() == 0) {
            return -1;
        }
        MatchResult result = matchList.get(0);
        if (result == null) {
            return -1;
        }
        return result.getStart();
    }

	/**
	 * Returns true if the given regex is found in the text.
	 * The regex is registered with the TraceRegistry while it is evaluated.
	 **/
	public static boolean find2(String text, String regex, boolean isCaseSensitive) {

		String entry = TraceRegistry.getInstance().addEntry(StringDecoder.decode("") + regex, false);

		try {
			Pattern pattern;
			if (isCaseSensitive) {
				pattern = Pattern.compile(regex);
			} else {
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			}

			Matcher matchResult = pattern.matcher(text);

			boolean status = matchResult.find();
			return status;

		} catch (PatternSyntaxException pse) {
			if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
				LoggingFW.log(30000, CLASS_NAME, "" + regex + StringDecoder.decode(""), pse);
			} else {
				LoggingFW.log(30000, CLASS_NAME, "" + regex + StringDecoder.decode(""));
			}
			return false;
		} finally {
			TraceRegistry.getInstance().removeEntry(entry);
		}
	}

	/**
	 * Returns the N-th match for the given regular expression or an empty string.
	 * nth is a 1-based index. It is not a 0-based index!
	 **/
	public static String nthMatch(String s, String regex, int nth) {

		try {
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			nth--;
			Matcher matchResult = pattern.matcher(s);
			while (matchResult.find()) {
				if (nth == 0) {
					return s.substring(matchResult.start(), matchResult.end());
				}
				nth--;
			}
			return "";
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
				LoggingFW.log(30000, CLASS_NAME, "" + regex + StringDecoder.decode(""), pse);
			} else {
				LoggingFW.log(30000, CLASS_NAME, "" + regex + StringDecoder.decode(""));
			}
		} //end catch

		return "";
	}

	/**
	 * Finds all occurrences of the given regular expression, adds a MatchResult for each to the container
	 * and returns the number of matches, or -1 on error.
	 **/
	public static int findAll(String s, String regex, List<MatchResult> container) {

		int count = 0;

		if (container == null) {
			LoggingFW.log(40000, CLASS_NAME, StringDecoder.decode(""));
			return -1;
		}

		// Add to trace
		String entry = TraceRegistry.getInstance().addEntry(StringDecoder.decode("") + regex, false);

		try {
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

			for (Matcher matchResult = pattern.matcher(s); matchResult.find();) {
				MatchResult result = new MatchResult(matchResult.start(), matchResult.end(), s.substring(matchResult.start(), matchResult.end()));
				for (int x = 0, y = 0; x < matchResult.groupCount(); x++, y++) {
					result.addGroup(matchResult.group(y));
				}
				container.add(result);
				count++;
			}

			return count;
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
				LoggingFW.log(30000, CLASS_NAME, "" + regex + StringDecoder.decode(""), pse);
			} else {
				LoggingFW.log(30000, CLASS_NAME, "" + regex + StringDecoder.decode(""));
			}
			return -1;
		} finally {
			// Remove from trace
			TraceRegistry.getInstance().removeEntry(entry);
		}
	}

	/**
	 * Returns true if all expressions in chain matched, false otherwise.
	 * An expression chain consists of a list of expressions, with each expression depending on the previous expression's output.
	 **/
	public static boolean matchChain(String input, String[] regexChain, List<MatchResult> container) {
		int index = 0;
		for (; index < regexChain.length; index++) {
			container.clear();
			if (findAll(input, regexChain[index], container) > 0) {
				if (index != regexChain.length - 1) {
					input = container.get(index).getText();
				} else {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true if source contains a case-insensitive match of the given regex. False otherwise.
	 **/
	public static boolean contains(String s, String regex) {
		return find2(s, regex, false);
	}

	/**
	 * Returns index of the first occurrence of the given regex in the given string, searching from the given index or -1 if not found.
	 **/
	public static int indexOf(String s, String regex, int index) {

		if (index <= 0) {
			return indexOf(s, regex);
		}
		if (index > s.length()) {
			return -1;
		}

		int loc = indexOf(s.substring(index), regex);

		if (loc >= 0) {
			return index + loc;
		} else {
			return -1;
		}

	} //indexOf

	/**
	 * Extracts the given capture group of the given occurrence of the regex, using a single-element chain.
	 **/
	public static String extractGroup(String input, String regex, int occurrence, int captureGroup) {
		Span span = new Span();
		return extractChain(input, new MatchSpec[] { new MatchSpec(regex, occurrence, captureGroup) } , span);
	}

	/**
	 * Returns the sub-expression selected by the given chain of match specifications or an empty string.
	 * Each element of the chain is applied to the output of the previous one.
	 * Note: If a regex pattern is not found, this method returns an empty string; if the specified occurrence
	 * exceeds the number of matches, the last match is used. The span receives the location of the last processed match.
	 **/
	public static String extractChain(String input, MatchSpec chain[], Span span) {

		String result = "";
		List<MatchResult> container = new ArrayList<MatchResult>();
		int index = 0;
		int len = chain.length;
		int lastProcessedIndex = -1;

		if (len == 0) {
			return "";
		}

		for (; index < len; index++) {

			String regex = chain[index].getPattern();
			if (regex == null) {
				break;
			}
			if (regex.length() == 0) {
				break;
			}

			lastProcessedIndex = index;
			container.clear();

			// Call findAll()
			int loc = findAll(input, regex, container);
			if (loc <= 0) {
				return "";
			}

			// Get occurrence
			int occNo = chain[index].getOccurrence();
			// Get capture group
			int capGrpIdx = chain[index].getGroupIndex();

			// Get last if occNo exceeds number of available hits
			if (loc < occNo) {
				occNo = loc;
			}

			// Read requested matched MatchResult
			MatchResult mr = container.get(occNo - 1);

			if (mr.groupCount() == 0) {
				result = mr.getText();
			} else if (mr.groupCount() < capGrpIdx) {
				result = mr.getGroup(mr.groupCount() - 1);
			} else {
				result = mr.getGroup(capGrpIdx - 1);
			}

			// Set span values
			span.setStart(mr.getStart());
			span.setEnd(mr.getEnd());

			input = result;
		}

		// Nothing was processed when the first pattern is null or empty
		if (lastProcessedIndex != -1) {
			return result;
		}

		return "";
	}

	/**
	 * Returns the first match for the given regular expression or an empty string.
	 **/
	public static String firstMatch(String s, String regex) {
		String entry = TraceRegistry.getInstance().addEntry(StringDecoder.decode("") + regex, false);
		String result = nthMatch(s, regex, 1);
		TraceRegistry.getInstance().removeEntry(entry);

		return result;
	}
}
