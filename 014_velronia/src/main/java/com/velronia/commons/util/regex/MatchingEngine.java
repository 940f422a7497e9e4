package com.velronia.commons.util.regex;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Case-insensitive regex helpers. An invalid pattern is logged and reported as "", -1 or false
 * rather than thrown.
 */
public class MatchingEngine {
	private static final String CLASS_NAME = "com.velronia.commons.util.regex.MatchingEngine";
	
	/**
	 * Extracts a string that matches the regular expression <code>regex</code> specified.
	 *
	 * <p>Method <code>extract(...)</code> is case insensitive.</p>
	 *   
	 * @param  input                  The string from which the information is requested
	 * @param  regex                  The regular expression
	 * @param  instanceNumber         The instance of the regular expression occurance. Index starts with one (1), not zero (0).
	 * @return                      	Returns an empty string if not found. Returns an empty string in case of regular engine errors,
	 *                                logs appropriate error messages in this case.
	 */
	public static String extract(String input, String regex, int instanceNumber){
		try {
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			
			// Turns the 1-based instance into a countdown: 2 skips the first match and returns the
			// second. A value of 0 or less never reaches zero, so it returns "".
			instanceNumber --;
			while(true){
				if (!matcher.find()){
					break;
				}
				
				if (instanceNumber == 0){
					// Returns the whole match; capture groups are ignored.
					return input.substring(matcher.start(), matcher.end());
				}
				instanceNumber --;
			}

		} catch (PatternSyntaxException pse) {
			LoggingFW.log(30000,  CLASS_NAME, new StringBuffer().append("'").append(regex).append("' is not a valid regular expression").toString());
			return "";
		}
		return "";
	}
	
	/**
	 * Same as {@link #extract(String, String, int)} for the first instance.
	 */
	public static String extract(String input, String regex){
		return extract(input, regex, 1);
	}
	
	/**
	 * Each pattern searches the first match of the previous one. A pattern with no match leaves
	 * the input unchanged for the next pattern. Returns true only if the last pattern matches; an
	 * empty array gives false.
	 */
	public static boolean multiSearch(String orgInput, String[] searchFor, ArrayList results){
		String input = orgInput;
		
		for(int i=0;i<searchFor.length; i++){
			// Cleared each step, so after a true result it holds only the last pattern's matches.
			results.clear();
			if (0  < search(input, searchFor[i], results)){
				if (i == searchFor.length-1){
					// Final item in the array		
					return true;
				} else {
					RegexSearchResult sResult = (RegexSearchResult)results.get(0);
					input = sResult.getResultString();
				}
			} 							
		}
		
		return false;
	}
	
	/**
	 * Searches a string for a given regular expression and returns the number of occurrences of such pattern and returns results in <code>results</code>
	 * 
	 * <p>This method is case insensitive and wait for results before returning</p>
	 * 
	 * @param input
	 * @param searchFor
	 * @return -1 in case of error in finding or if <code>results</code> array is <code>null</code> else the number of occurrences
	 */
	public static int search(String input, String searchFor, ArrayList results){
		int resultCount = 0;
				
		// search appends to results without clearing it; callers reusing a list must clear it
		// first.
		if (results == null){
			LoggingFW.log(40000, CLASS_NAME, "The results arrayList is null. Cannot continue");
			return -1;
		}
		
		try {
			Pattern pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			
			RegexSearchResult sResult;
				
			while(matcher.find()){
				sResult = new RegexSearchResult( matcher.start(), matcher.end(), input.substring(matcher.start(), matcher.end()));
				// groupCount excludes group 0, so groups 1..n are stored. A group that did not
				// take part in the match is stored as null.
				for(int i = 0; i<matcher.groupCount(); i++){
					sResult.addGroup(matcher.group(i + 1));
				}
				
				results.add(sResult);
				resultCount ++;
			}
			
			return resultCount;
			
		} catch (PatternSyntaxException pse) {
			LoggingFW.log(30000,  CLASS_NAME, new StringBuffer().append("'").append(searchFor).append("' is not a valid regular expression").toString());
			return -1;
		}
	}
	
	/**
	 * Searches <code>input</code> for the string <code>searchFor</code>
	 * @param input
	 * @param searchFor Regular expression
	 * @return TRUE if <code>input</code> contains <code>searchFor</code> else returns false
	 */
	public static boolean search (String input, String searchFor){
		try {
			Pattern pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			
			return matcher.find();
			
		} catch (PatternSyntaxException pse) {
			LoggingFW.log(30000,  CLASS_NAME, new StringBuffer().append("'").append(searchFor).append("' is not a valid regular expression").toString());
			return false;
		}		
	}
	
	/**
	 * Applies the regular expressions of the array in order; each one searches the text produced by the previous step.
	 * 
	 * <p>The method is case insensitive and waits for results.<br>
	 * Processing stops at the first entry with an empty regular expression.</p>
	 * <p>
	 * If the search is not successful, an empty string is returned.
	 * </p>
	 * @param inputText
	 * @param regexParams
	 * @param matchedPosition Receives the start and end position of the last match
	 * @return The text selected by the last regular expression, or an empty string
	 */
	public static String search(String inputText, RegexSearchParam[] regexParams, MatchedPosition matchedPosition){
		
		// Stays -1 when the first regex is empty, which makes the result "".
		int lastRowNumber = -1;
		ArrayList matchedInstances = new ArrayList();
		int totalRows = regexParams.length;
			
		if (totalRows == 0 ){
			return "";
		}
				
		for(int i=0;i<totalRows; i++){
			String searchFor = regexParams[i].getRegexString();
			// The first null or empty regex ends the chain; results from earlier steps stand.
			if (searchFor == null || searchFor.length() == 0){
				break;
			}
						
			lastRowNumber = i;
			matchedInstances.clear();
			int totalInstances = search(inputText, searchFor, matchedInstances);
			// A step with no match or an invalid regex (-1) aborts the whole chain with "".
			// matchedPosition keeps values from earlier steps.
			if (totalInstances <= 0){
				return "";
			} 
		
			int requiredInstance = regexParams[i].getInstanceNumber();
			int requiredGroup = regexParams[i].getGroupNumber();	// Index starts with one here				

			// Clamps to the last match: instance 5 with 3 matches uses the 3rd.
			if (totalInstances >= requiredInstance){
				totalInstances = requiredInstance;
			}
						
			RegexSearchResult sResult = (RegexSearchResult) matchedInstances.get(totalInstances - 1);// Instance numbers start with one
			// No groups uses the whole match; a requested group beyond the count uses the last
			// group; otherwise the 1-based group.
			if ( sResult.getGroupCount() == 0){
				inputText = sResult.getResultString();	
			} else if ( sResult.getGroupCount() < requiredGroup){
				inputText = sResult.getGroupAt(sResult.getGroupCount()-1);	
			} else {
				inputText = sResult.getGroupAt(requiredGroup-1);	
			}
			
			// After the first step these positions are relative to the text this step searched,
			// not to the original input.
			matchedPosition.setStartPosition(sResult.getStart());
			matchedPosition.setEndPosition(sResult.getEnd());								
		}
		
		if (lastRowNumber != -1){
			return inputText;
		} else {
			return "";
		}				
	}
	
}
