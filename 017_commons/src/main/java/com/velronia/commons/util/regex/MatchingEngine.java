package com.velronia.commons.util.regex;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Some basic utility functions for searching strings using regular expressions.
 */
public class MatchingEngine {

	
	/**
	 * Defines the log string stored at the starting of a
	 * logging entry.
	 */
	private static final String LOG_STR = "com.velronia.commons.util.regex.MatchingEngine";
	
	/**
	 * search the input text and return the substring in the input string in the first matched group.
	 *
	 * @param input Text to search.
	 * @param regex Regular expression to search with.
	 * @param instanceNumber instance number of the text to search.
	 * @return  substring in the input string in the matched group
	 *          empty string if no matches are found or the regex is invalid.
	 */
	public static String extract(String input, String regex, int instanceNumber) {
		// Matching ignores case, and the whole match text is returned, not a capture group.
		try {
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);

			// Turns the 1-based instance into a countdown. For example, instance 2 becomes 1, the
			// first match lowers it to 0 and the second match is returned. Zero or a negative
			// instance never reaches 0, so it yields "".
			instanceNumber--;

			while (matcher.find()) {
				if (instanceNumber == 0) {
					return input.substring(matcher.start(), matcher.end());
				}
				instanceNumber--;
			}

		} catch (PatternSyntaxException pse) {
			LoggingFW.log(30000, LOG_STR, "'" + regex + "' is not a valid regular expression");
			return("");
		}

		return("");
	}

	/**
	 * Search the input text and return the substring in the input string in the first matched group.
	 * 
	 * @param input
	 *            Text to search.
	 * @param regex
	 *            Regular expression to search with.
	 * @return substring in the input string in the matched group. Empty string if no
	 *         matches are found or the regex is invalid.
	 */
	public static String extract(String input, String regex) {
		return extract (input, regex, 1);
	}
		
	/**
	 * Searches an input string with a set of regular expressions. The first
	 * search finds the group as defined by the first expression, then searches
	 * the result with the next expression.
	 * 
	 * @param orgInput
	 *            Text on which to do the searches
	 * @param searchFor
	 *            array of Strings of Regex expression
	 * @param  results
	 *            array of RegexSearchResult objects returned for the search.
	 * @return true if a match is found, false if no matches are found or the if
	 *         regex is invalid.
	 */
	public static boolean multiSearch(String orgInput, String[] searchFor, ArrayList results) {
		// Each expression searches the first match of the previous one. An expression that finds
		// nothing, or is invalid, leaves the input unchanged for the next. The result is true only
		// when the last expression matches, and an empty array gives false.
		String input = orgInput;

		for (int i = 0; i < searchFor.length; i++) {
			// search only appends, so the list is cleared to make get(0) this step's first match.
			// On return it holds only the last expression's matches.
			results.clear();
			if (0 < search(input, searchFor[i], results)) {
				if (i == searchFor.length - 1) {
					return true;
				}
				RegexSearchResult sResult = (RegexSearchResult) results.get(0);
				input = sResult.getResultString();
			}
		}
		return false;
	}

	/**
	 * Search the input string for all occurrences of the pattern.
	 * 
	 * @param input
	 *            Text on which to do the searches
	 * @param searchFor
	 *            Regex expression
	 * @param results
	 *            ArrayList for the results of regex search add RegexSearchResult
	 *            (s) to the ArrayList passed in. Entries in the ArrayList are
	 *            added, never removed. DO NOT PASS IN a null
	 * @return Number of matched instances are found, 0 for no matches. -1 is
	 *         returned if the regex is invalid or the ArrayList is null.
	 */
	public static int search(String input, String searchFor, java.util.List results) {
		// The count covers this call's matches only, not the size of the list, which may already
		// hold entries.
		int resultCount = 0;

		if (results == null) {
			LoggingFW.log(40000, LOG_STR, "The results arrayList is null. Cannot continue");
			return -1;
		}

		try {
			Pattern pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);

			while (matcher.find()) {
				RegexSearchResult sResult = new RegexSearchResult(matcher.start(), matcher.end(), input.substring(matcher.start(), matcher.end()));
				// Stores group(0), the whole match, up to group(groupCount-1). A pattern without
				// capture groups stores nothing, and list index k holds capture group k.
				for (int i = 0; i < matcher.groupCount(); i++) {
					sResult.addGroup(matcher.group(i));
				}
				results.add(sResult);

				resultCount++;
			}
			return resultCount;
		} catch (PatternSyntaxException pse) {
			LoggingFW.log(30000, LOG_STR, "'" + searchFor + "' is not a valid regular expression");
			return -1;
		}

	}

	/**
	 * Search the input string for an occurrence of the pattern.
	 * 
	 * @param input
	 *            Text on which to do the searches
	 * @param searchFor
	 *            Regex expression
	 * @return true if the search gets a match, false if no matches are found
	 *         or the regex is invalid
	 */
	public static boolean search(String input, String searchFor) {
		try {
			Pattern pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			// Stops at the first match, since only its existence is needed.
			return matcher.find();
		} catch (PatternSyntaxException pse) {
			LoggingFW.log(30000, LOG_STR, "'" + searchFor + "' is not a valid regular expression");
			return false;
		}

	}
		
	/**
	 * Searches an input string for a series of regular expressions.
	 *
	 * @param inputText Text on which to do the searches
	 * @param regexParams array of RegexParam objects consisting of a regular expression,
	 * instance as well as a group.
	 * @param matchedPosition MatchedPosition containing the start and end positions
	 * of the pattern in the inputText in case of successful matches of each pattern. 
	 *
	 * @return String value found after searching for the input string
	 * @see MatchedPosition
	 */
	public static String search(String inputText, RegexSearchParam[] regexParams, MatchedPosition matchedPosition) {
		// Rows form a chain in which each row searches the text chosen by the row before. A null
		// or empty regex ends the chain, and that row and all later rows are ignored.
		int lastRowNumber = -1;
		ArrayList matchedInstances = new ArrayList();
		
		int totalRows = regexParams.length;        
        if (totalRows == 0) {
			return("");
		}
        
        for (int i = 0; i<totalRows; i++) {
            String searchFor = regexParams[i].getRegexString();
            if ((searchFor == null) || (searchFor.length() == 0)) {
                break;
            }
            
    		lastRowNumber = i;
    		matchedInstances.clear();
            int totalInstances = search(inputText, searchFor, matchedInstances);
            
            if (totalInstances <=0) {
            		// One row that has no match, or an invalid regex, makes the whole chain return
            		// "".
            		return "";
            }

            int requiredInstance = regexParams[i].getInstanceNumber();
            int requiredGroup = regexParams[i].getGroupNumber();
            
            // An instance beyond the match count falls back to the last match. For example,
            // instance 5 with 3 matches uses the third.
            if (totalInstances >= requiredInstance) {
            	    totalInstances = requiredInstance;
            }
            
            RegexSearchResult sResult = (RegexSearchResult)matchedInstances.get(totalInstances-1);
            // With no stored groups the whole match is used. A group number above the stored count
            // uses the last stored entry.
            if (sResult.getGroupCount() == 0) {
    	    		inputText = sResult.getResultString();
            } else if (sResult.getGroupCount() < requiredGroup) {
            		inputText = sResult.getGroupAt(sResult.getGroupCount()-1);
            } else {
    	    		inputText = sResult.getGroupAt(requiredGroup-1);
            }
	        // Positions are relative to this row's input, which after the first row is the
	        // narrowed text rather than the original. Only the last processed row's positions
	        // remain.
	        matchedPosition.setStartPosition(sResult.getStart());
	        matchedPosition.setEndPosition(sResult.getEnd());
        }
       
        // This stays -1 only when the first row's regex is null or empty.
        if (lastRowNumber != -1) {
        		return inputText;
        } else {
        		return "";
        }
	}

	/** @return the given group of the given match instance (both as RegexSearchParam counts them) */
	public static String extract(String input, String regex, int instanceNumber, int groupNumber) {
		RegexSearchParam[] rsp = { new RegexSearchParam(regex, instanceNumber, groupNumber) };
		return search(input, rsp, new MatchedPosition());
	}
}
