package com.velronia.commons.util.regex;

import com.velronia.commons.util.ErrorRegistry;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The utility class makes use of java.util.regex and includes routines to
 * lookup regex patterns.
 */
public class RegexUtils {

	private static final String className = "com.velronia.commons.util.regex.K";

	/**
	 * Case-insensitive search for find in text.
	 *
	 * @param text
	 * @param find
	 * @return true if a match is found
	 */
	public static boolean contains(String text, String find) {
		return containsMatch(text, find, false);
	}

	/**
	 * This utility returns true if the pattern pat can be found in sourceText,
	 * otherwise false. The match is case-insensitive unless caseSensitive is
	 * set.
	 *
	 * @param sourceText
	 * @param pat
	 * @param caseSensitive
	 * @return true if a match of pat is found in sourceText, other wise false.
	 */
	public static boolean containsMatch(String sourceText, String pat,
			boolean caseSensitive) {
		boolean result = false;

		// Register the pattern in the registry while the match runs.
		String key = ErrorRegistry.getInstance().register(unnamed.I.C("") + pat, false);

		try {
			Pattern pt;
			if (caseSensitive) {
				pt = Pattern.compile(pat, 0);
			} else {
				pt = Pattern.compile(pat, Pattern.CASE_INSENSITIVE);
			}
			Matcher multi = pt.matcher(sourceText);
			result = multi.find();
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(unnamed.I.C(""), "false").equals(
					unnamed.I.C(""))) {
				LoggingFW.log(30000, className, "" + pat
						+ unnamed.I.C(""), pse);
			} else {
				LoggingFW.log(30000, className, "" + pat
						+ unnamed.I.C(""));
			}
		} finally {
			// Release the registration
			ErrorRegistry.getInstance().remove(key);
		}
		return result;
	}

	/**
	 * Finds all matches for a particular regular expression in srcText. Returns
	 * the total count of matches found, and adds them to the List object
	 * specified as an argument.
	 *
	 * @param srcText
	 * @param findRegex
	 * @param matches
	 * @return count of matches found, -1 on error
	 */
	public static int findAll(String srcText, String findRegex,
			List<RegexMatch> matches) {
		int count = 0;

		if (matches == null) {
			// Log the error.
			LoggingFW.log(40000, className,
					unnamed.I.C(""));
			return -1;
		}

		// Register the pattern in the registry while the match runs.
		String key = ErrorRegistry.getInstance().register(unnamed.I.C("") + findRegex,
				false);

		Pattern pt;
		try {
			pt = Pattern.compile(findRegex, Pattern.CASE_INSENSITIVE);
			Matcher multi = pt.matcher(srcText);
			while (multi.find()) {
				RegexMatch rgMatch = new RegexMatch(multi.start(), multi.end(),
						srcText.substring(multi.start(), multi.end()));
				for (int i = 0; i < multi.groupCount(); i++) {
					rgMatch.addGroup(multi.group(i));
				}
				matches.add(rgMatch);
				count++;
			}

		} catch (PatternSyntaxException pse) {
			if (System.getProperty(unnamed.I.C(""), "false").equals(
					unnamed.I.C(""))) {
				LoggingFW.log(30000, className, "" + findRegex
						+ unnamed.I.C(""), pse);
				return -1;
			} else {
				LoggingFW.log(30000, className, "" + findRegex
						+ unnamed.I.C(""));
				return -1;
			}
		} finally {
			// Release the registration
			ErrorRegistry.getInstance().remove(key);
		}

		return count;
	}

	/**
	 * Applies the patterns in sequence. When a pattern matches, the next
	 * pattern is searched in the matched text.
	 *
	 * @param sourceText
	 * @param findRegex
	 * @param matches
	 * @return true if the last pattern in the sequence matches
	 */
	public static boolean matchSequence(String sourceText, String[] findRegex,
			List<RegexMatch> matches) {
		boolean result = false;
		int index = 0;
		int spoonsFeedingIndex = 0;

		while (index < findRegex.length) {
			spoonsFeedingIndex = index;
			matches.clear(); // Clear the container before performing the
			// operation.

			if (findAll(sourceText, findRegex[spoonsFeedingIndex], matches) > 0) {
				// We have a match. If this is the last regex pattern in the
				// sequence,
				// then return true;
				if (spoonsFeedingIndex == findRegex.length - 1) {
					result = true;
					break;
				}
				// If have found the match and we are not at the last index,
				// then we set the sourcetext to the text found in this match.
				sourceText = matches.get(spoonsFeedingIndex).getText();
			}

			index++;
		}
		return result;
	}

	/**
	 * @param input
	 * @param searchParams
	 * @param streak
	 * @return the extracted text, or an empty string if no match was found
	 */
	public static String extractParams(String input,
			RegexSearchParam[] searchParams, MatchBounds streak) {
		int paramCount = -1;
		int found = -1;
		String returnValue = "";

		List<RegexMatch> vx = new ArrayList<RegexMatch>();
		if ((paramCount = searchParams.length) == 0)
			return returnValue;
		for (int i = 0; i < paramCount; i++) {
			String regex = searchParams[i].getRegexString();
			if (regex == null)
				break;
			if (regex.length() == 0)
				break;
			found = i;
			// Perform FindAll with this param
			vx.clear();
			int count = findAll(input, regex, vx);
			if (count > 0) {
				int instNum = searchParams[i].getInstanceNumber();
				int grpNum = searchParams[i].getGroupNumber();
				if (count < instNum) {
					instNum = count;
				}

				RegexMatch rm = (RegexMatch) vx.get(instNum - 1);
				if (rm.groupCount() == 0) {
					input = rm.getText();
				} else if (rm.groupCount() < grpNum) {
					input = rm.getGroup(rm.groupCount() - 1);
				} else {
					input = rm.getGroup(grpNum - 1);
				}
				streak.setStart(rm.getStart());
				streak.setEnd(rm.getEnd());
			} else {
				return returnValue;
			}
		} // for

		if (found != -1) {
			returnValue = input;
		}
		return returnValue;
	}

	/***************************************************************************
	 * 
	 * @param input
	 * @param regexString
	 * @param instanceNum
	 * @param groupNum
	 * @return
	 */
	public static String extractGroupValue(String input, String regexString,
			int instanceNum, int groupNum) {
		// The match streak start and end positions are ignored.
		MatchBounds ignoreResult = new MatchBounds();
		// Call the extractParams with one parameter.
		RegexSearchParam[] patArr = new RegexSearchParam[1];
		patArr[0] = new RegexSearchParam(regexString, instanceNum, groupNum);
		return extractParams(input, patArr, ignoreResult);
	}

	/**
	 * 
	 * @param text
	 * @param pattern
	 * @param count
	 * @return the text of the count-th match, or an empty string
	 */
	public static String findNthMatch(String text, String pattern, int count) {
		Pattern pt = null;
		try {

			pt = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			Matcher multi = pt.matcher(text);
			while (multi.find()) {
				if (--count == 0) {
					return text.substring(multi.start(), multi.end());
				}
			}
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(unnamed.I.C(""), "false").equals(
					unnamed.I.C(""))) {
				LoggingFW.log(30000, className, ""
						+ pattern + unnamed.I.C(""), pse);
				return "";
			} else {
				LoggingFW.log(30000, className, ""
						+ pattern + unnamed.I.C(""));
				return "";
			}
		}

		return "";
	}

	/**
	 * 
	 * @param sourceText
	 * @param find
	 * @return the text of the first match, or an empty string
	 */
	public static String firstMatch(String sourceText, String find) {
		// Register the pattern in the registry while the match runs.
		String key = ErrorRegistry.getInstance().register(unnamed.I.C("") + find, false);
		String match = findNthMatch(sourceText, find, 1);
		// Release the registration
		ErrorRegistry.getInstance().remove(key);
		return match;
	}

	/***************************************************************************
	 * 
	 * @param str
	 * @param pat
	 * @return position of match if found, else -1
	 */
	public static int findStart(String str, String pat) {
		List<RegexMatch> vx = new ArrayList<RegexMatch>(5);
		if ((findAll(str, pat, vx) <= 0) || (vx.size() == 0))
			return -1;
		RegexMatch rm;
		rm = vx.get(0);
		if (rm == null)
			return -1;
		return rm.getStart();
	}

	/***************************************************************************
	 * 
	 * @param input
	 * @param regex
	 * @param position
	 * @return position of match if found, else -1
	 */
	public static int indexOfFrom(String input, String regex, int position) {

		if (position <= 0) {
			return findStart(input, regex);
		}
		if (position > input.length()) {
			return -1;
		}
		String tmp = input.substring(position);
		int k = findStart(tmp, regex);
		if (k >= 0)
			return (position + k);
		else
			return -1;
	}

	/**
	 * Same as {@link #indexOfFrom(String, String, int)}: start of the first match at or after startFrom, else -1.
	 */
	public static int findStartFrom(String target, String regexPattern, int startFrom) {
		return indexOfFrom(target, regexPattern, startFrom);
	}
}
