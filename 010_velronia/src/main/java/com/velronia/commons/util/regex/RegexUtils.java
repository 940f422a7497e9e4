package com.velronia.commons.util.regex;

import com.velronia.commons.util.TraceCache;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import unnamed.StringDecoder;

public class RegexUtils {
	private static final String LOGGER_NAME = "com.velronia.commons.util.regex.j";

	/**
	 * Only the start position of the first match
	 */
	public static int findStart(String target, String regexPattern) {
		List<RegexMatch> matches = new ArrayList<RegexMatch>(5);
		int count = findAll(target, regexPattern, matches);
		if (count <= 0 || matches.size() == 0)
			return -1;

		RegexMatch first = (RegexMatch) matches.get(0);

		if (first == null)
			return -1;
		else
			return first.getStart();
	}

	public static String findGroup(String target, String regex, int instanceNumber, int groupNumber) {
		MatchBounds bounds = new MatchBounds();
		RegexSearchParam[] regexParams = new RegexSearchParam[1];
		regexParams[0] = new RegexSearchParam(regex, instanceNumber, groupNumber);
		return extractGroup(target, regexParams, bounds);
	}

	// Case sensitive or not...
	public static boolean containsMatch(String str, String regExStr, boolean caseSensitive) {
		StringBuilder cacheKey = new StringBuilder(StringDecoder.decode(""));
		cacheKey.append(regExStr);
		String key = TraceCache.getInstance().put(cacheKey.toString(), false);

		try {
			Pattern p;
			if (!caseSensitive)
				p = Pattern.compile(regExStr, Pattern.CASE_INSENSITIVE);
			else
				p = Pattern.compile(regExStr, 0);
			java.util.regex.Matcher matches = p.matcher(str);

			return matches.find();
		} catch (PatternSyntaxException pse) {
			// a system property decides whether the exception is passed to the log
			if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
				LoggingFW.log(30000, LOGGER_NAME, new StringBuilder("").append(regExStr).append(StringDecoder.decode("")).toString(), pse);
			} else {
				LoggingFW.log(30000, LOGGER_NAME, new StringBuilder("").append(regExStr).append(StringDecoder.decode("")).toString());
			}
			return false;
		} finally {
			TraceCache.getInstance().remove(key);
		}
	}

	public static String findFirst(String target, String regexPattern) {
		StringBuilder cacheKey = new StringBuilder(StringDecoder.decode(""));
		cacheKey.append(regexPattern);
		String key = TraceCache.getInstance().put(cacheKey.toString(), false);
		String result = findNthMatch(target, regexPattern, 1);
		TraceCache.getInstance().remove(key);
		return result;
	}

	public static String findNthMatch(String str, String regExStr, int nthInstance) {
		try {
			Pattern p = Pattern.compile(regExStr, Pattern.CASE_INSENSITIVE);

			java.util.regex.Matcher matches = p.matcher(str);
			int thisMatch = nthInstance - 1;
			java.util.regex.Matcher m = matches;
			while (m.find()) {
				if (thisMatch == 0) {
					return str.substring(matches.start(), matches.end());
				}
				thisMatch--;
			}
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
				LoggingFW.log(30000, LOGGER_NAME, new StringBuilder("").append(regExStr).append(StringDecoder.decode("")).toString(), pse);
			} else {
				LoggingFW.log(30000, LOGGER_NAME, new StringBuilder("").append(regExStr).append(StringDecoder.decode("")).toString());
			}
		}
		return "";
	}

	public static String extractGroup(String target, RegexSearchParam[] regexParams, MatchBounds bounds) {
		List<RegexMatch> matches = new ArrayList<RegexMatch>();
		boolean matchFound = false;

		int len = regexParams.length;
		if (len == 0)
			return "";

		String matchesString = "";
		String regexStr = "";
		int matchCount = -1;
		int matchInstance = 0;
		for (int i = 0; i < len; i++) {
			matchInstance = i;
			regexStr = regexParams[matchInstance].getRegexString();

			if (regexStr == null) {
				break;
			}

			if (regexStr.length() == 0)
				break;

			// actual find operation, in the text selected by the previous regex

			matches.clear();
			matchCount = RegexUtils.findAll(target, regexStr, matches);

			if (matchCount <= 0)
				return "";

			// an instance number beyond the actual match count selects the
			// last matching instance
			int instanceNumber = regexParams[matchInstance].getInstanceNumber();

			if (matchCount < instanceNumber)
				instanceNumber = matchCount;

			int targetInstance = instanceNumber;

			// need to zeroize the last instance as we are using this as a 0
			// based position in the matches vector
			targetInstance = targetInstance - 1;
			RegexMatch m = (RegexMatch) matches.get(targetInstance);

			String matchedGroup = "";
			int groupCount = m.groupCount();
			// actual group matched by the inner grouping parens () in the regex
			if (groupCount == 0) {
				matchedGroup = m.getText();
			} else if (groupCount < regexParams[matchInstance].getGroupNumber()) {
				// no matching group for the specified group number and we will
				// consider
				// the last group in the match
				matchedGroup = m.getGroup(m.groupCount() - 1);
			} else {
				// while becoming zero based we need to reduce this
				// by one
				matchedGroup = m.getGroup(regexParams[matchInstance].getGroupNumber() - 1);
			}

			matchesString = matchedGroup;
			target = matchedGroup;
			matchFound = true;
			bounds.setStart(m.getStart());
			// end
			bounds.setEnd(m.getEnd());

		}// end outer for loop

		if (matchFound != true) {
			return "";
		} else {
			return matchesString;
		}
	}

	public static boolean containsMatchIgnoreCase(String str, String regExStr) {
		return containsMatch(str, regExStr, false);
	}
	
	
	// helper method. Finds all the matches to a given regex and returns them in a vector
	public static int findAll(String target, String regex, List<RegexMatch> results) {
		if (results == null) {
			LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode(""));
			return -1;
		}
		int ct = 0;

		StringBuilder cacheKey = new StringBuilder(StringDecoder.decode(""));
		cacheKey.append(regex);
		String key = TraceCache.getInstance().put(cacheKey.toString(), false);
		try {
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		java.util.regex.Matcher m = p.matcher(target);

		while (m.find()) {
			ct++;
			RegexMatch match = new RegexMatch(m.start(), m.end(), target.substring(m.start(), m.end()));

			for (int i = 0; i < m.groupCount(); i++) {
				match.addGroup(m.group(i));
			}

			results.add(match);
		}
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
				LoggingFW.log(30000, LOGGER_NAME, new StringBuilder("").append(regex).append(StringDecoder.decode("")).toString(), pse);
			} else {
				LoggingFW.log(30000, LOGGER_NAME, new StringBuilder("").append(regex).append(StringDecoder.decode("")).toString());
			}
			return -1;
		} finally {
			TraceCache.getInstance().remove(key);
		}
		return ct;
	}

	// Applies each regex to the text matched by the previous one
	public static boolean matchSequence(String target, String[] regexs, List<RegexMatch> scratch) {
		String previous = target;
		for (int i = 0; i < regexs.length; i++) {
			scratch.clear();
			int ct = RegexUtils.findAll(previous, regexs[i], scratch);
			if (ct > 0) {
				if (i == regexs.length - 1)
					return true;
				previous = ((RegexMatch) scratch.get(i)).getText();
			}
		}
		return false;
	}

	// Finds & returns the start position of a match. But this method starts matching from a certain position in the target, as defined
	// by the caller
	public static int findStartFrom(String target, String regexPattern, int startFrom) {
		// next beginning position
		if (startFrom <= 0)
			return findStart(target, regexPattern);
		else {
			if (startFrom > target.length())
				return -1;

			int newStart = findStart(target.substring(startFrom), regexPattern);
			if (newStart >= 0) {
				return startFrom + newStart;
			}
			return -1;
		}
	}



}
