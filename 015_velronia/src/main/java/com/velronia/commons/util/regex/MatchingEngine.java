package com.velronia.commons.util.regex;

import com.velronia.commons.util.LoopTracker;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Static regex helpers. Patterns are compiled case-insensitive except in search(input, regex,
 * true). An invalid pattern is logged and yields "", false or -1 rather than an exception.
 */
public class MatchingEngine {

	private static final String			LOG_STR		=	"com.velronia.commons.util.regex.MatchingEngine";

	/**
	 * This is a wrapper method. This method is just like search(String, String) except it returns the
	 * extracted value instead of the true and false.
	 * Applies the search criteria on the text.  If a match is found, grabs the 1st instance of what matches as
	 * an entire string. If no match is found returns "" (empty string)
	 */
	public static String extract(String source, String extractUsing) {
		// The tracker token is removed after the call returns. An exception thrown inside the call
		// skips the removal.
		String		token		=	LoopTracker.getInstance().addToken("Regex Extract - " + extractUsing, false);
		
		String		answer		=	extract(source, extractUsing, 1);
		
		LoopTracker.getInstance().removeToken(token);
		
		return answer;

	}

	/**
	 * This is a wrapper method. This method is just like search(String, String) except it returns the
	 * extracted value instead of the true and false.
	 * Applies the search criteria on the text.  If a match is found, grabs the nth instance of what matches as
	 * an entire string. If no match is found returns "" (empty string)
	 */
	public static String extract(String source, String extractUsing, int nthValue) {
		
		try {
			
			Pattern pattern = Pattern.compile(extractUsing, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(source);

			// nthValue counts from 1 and is made zero-based here. With 2 it becomes 1, the first
			// find lowers it to 0 and the second find returns. 0 or a negative value never reaches
			// 0, so the result is "".
			nthValue--;
			
			while (matcher.find()) {
				if (nthValue == 0) {
					// Takes the whole match, not a group.
					return (source.substring(matcher.start(), matcher.end()));
				}
				
				nthValue--;
				
				
			}
			return "";

		} catch (PatternSyntaxException pse) {
			// The stack trace is logged only when this property is exactly "true".
			if ( System.getProperty("display.stack.trace.4.incorrect.regex", "false").equals("true")){
				LoggingFW.log(30000, LOG_STR,"'" + extractUsing + "' is not a valid regular expression while EXTRACTing", pse);
			} else {
				LoggingFW.log(30000, LOG_STR,"'" + extractUsing + "' is not a valid regular expression while EXTRACTing");
			}
			return "";
		}
	}
	
	/**
	 * 
	 * This is a wrapper method. This method is just like search(String, String) except it returns the
	 * extracted value instead of the true and false.
	 * 
	 * This function lets you extract a specific group of a specific matched instance.
	 * 
	 * @param source - The string to be searched
	 * @param extractUsing - the regular expression
	 * @param matchingInstance - 1, then 2 then etc... for each matched value
	 * @param regexGroup - 1, 2, 3 - for the group within the value that you want to extract
	 * @return String, if successful, "" (empty string) otherwise
	 */
	public static String extract(String source, String extractUsing, int matchingInstance, int regexGroup) {
		
		// The position is filled in but not returned from this overload.
		MatchedPosition		matchedPosition		=	new MatchedPosition();
		
		RegexSearchParam rsp[]					=	new RegexSearchParam[1];
		rsp[0]									=	new RegexSearchParam(extractUsing, matchingInstance, regexGroup);
		
		String		value						=	search(source, rsp, matchedPosition);
		
		return value;

	}



	/**
	 * Returns the start position of the first match of the pattern in the original string,
	 * or -1 if there is no match.
	 */
	public static int indexOf(String originalString, String pattern) {
	
		List<RegexSearchResult>		result			=	new ArrayList<RegexSearchResult>(5);
		
		int numInstances	= search(originalString, pattern, result);
		
		// search returns -1 for an invalid pattern and 0 for no match, and both map to -1 here.
		if (numInstances > 0 && result.size() != 0) {
			RegexSearchResult aResult	= result.get(0);
			
			if (aResult == null)
				return -1;
			else 
				return aResult.getStart();
		}
		else {
			return -1;
		}
		
	}

	/**
	 * Returns the position of the first match of the regular expression at or after the given position
	 * in the original string, or -1 if there is no match.
	 */
	public static int indexOf(String originalString, String regularExpression, int position) {
		
		// Zero or a negative position searches the whole string.
		if (position <= 0) {
			return indexOf(originalString, regularExpression);
		}
		
		// A position equal to the length is allowed and searches "". A pattern that matches empty
		// text then returns the length.
		if (position > originalString.length()) {
			return -1;
		}
		
		// The search runs on the cut text, so ^ and lookbehinds see position as the start of the
		// input.
		String	substring	=	originalString.substring(position);
		
		int		answer		=	indexOf(substring, regularExpression);
		
		if (answer >= 0) {
			// This converts back to an index in the original. With position 10 and a match at 3 in
			// the substring, the result is 13.
			return position + answer;
		} else {
			return -1;
		}	
	}

	/**
	 * 
	 * This method searches the input string for multiple patterns. It starts from the top 
	 * and applies the first search to the entire input string. Then the second search
	 * is applied on the result of the first etc... until the last pattern. This means, if you send
	 * ABC, DEF, GHI and HHH as search value, then - 
	 * 
	 * Search for ABC is applied to orgInput -> returns If ABC found -> returns XYZ
	 * If XYZ found search for DEF -> returns if DEF found -> returns XXX
	 * If XXX found search for GHI -> returns if GHI found -> returns TTTT
	 * If TTTT found search for HHH -> returns if HHH found -> returns true
	 * 
	 * @param orgInput - the text to search
	 * @param searchFor - the regular expressions, applied in order
	 * @param results - receives the matches of the most recent search
	 * @return true if the last pattern was found
	 */
	public static boolean multiSearch(String orgInput, String[] searchFor, List<RegexSearchResult> results) {
		
		String	input	=	orgInput;
		
		for (int i = 0 ; i < searchFor.length ; i++) {
		
				// results only ever hold the matches of the current pattern.
				results.clear();
			
				// A pattern that finds nothing, or is invalid, leaves input unchanged, and the
				// next pattern runs on the same text. Only the last pattern decides the return
				// value.
				if (search(input, searchFor[i], results) > 0) {
					
					if (i == searchFor.length - 1) {
						
						return true;	// Found what we were searching
					} else {
						
						// Only the full text of the first match feeds the next pattern. Groups are
						// not used.
						RegexSearchResult	sResult	=	results.get(0);
						
						input		=	sResult.getResultString();
					}
				} 
				
		} // end for
		
		return false;
	}
	

	/**
	 * <br>Multi level regex search.</br>
	 * <br> - This method can retrieve matched groups from a previous search.</br>
	 * <br> - Searches cycle through each level until either it fails or finishes all 
	 * 			specified levels(RegexSearchParam.length). Each level is applied to the value
	 * 			selected by the previous level. The position of the last selected match is stored
	 * 			in matchedPosition.</br>
	 */
	public static String search(	
			
			String 					inputText, 
			RegexSearchParam[] 		regexParams, 
			MatchedPosition 		matchedPosition

	) {
		int			lastRowNumber	=	-1;	// Negative value means nothing was executed from the list

		List<RegexSearchResult>	matchedInstances	=	new ArrayList<RegexSearchResult>();

		int			totalRows		=	regexParams.length;

		// An empty parameter array returns "".
		if (totalRows == 0) {
			return "";
		}


		for (int i = 0 ; i < totalRows ; i++) {

			String searchFor		=	regexParams[i].getRegexString();

			// A null or empty pattern ends the chain early. The value chosen by the previous level
			// is returned, or "" if this is the first level.
			if ((searchFor == null) || (searchFor.length() == 0)) {
				break;
			}

			lastRowNumber		=	i;

			matchedInstances.clear();


			int		totalInstances		=	search(inputText, searchFor, matchedInstances);

			// A level with no match or an invalid pattern fails the whole chain. matchedPosition
			// may still hold the previous level's positions.
			if (totalInstances <= 0) {
				return "";
			}

			int		requiredInstance	=	regexParams[i].getInstanceNumber();
			int		requiredGroup		=	regexParams[i].getGroupNumber();


			// This clamps to the last match found. If the 7th is requested and 2 are found, the
			// 2nd is used. The instance number must be at least 1, or the index below goes
			// negative.
			if (totalInstances >= requiredInstance) {
				totalInstances	=	requiredInstance;	// ah ah ah - this is important. So now if required was 7th instance but only 2 instances have been found -> pick the 2nd one instead.
			} 

			RegexSearchResult	sResult				=	matchedInstances.get(totalInstances - 1);

			// If there are no groups, take the full text matched

			if (sResult.getGroupCount() == 0)
				inputText		=	sResult.getResultString();
			else if (sResult.getGroupCount() < requiredGroup) {
				// A group number beyond the stored count falls back to the last stored group.
				inputText		=	sResult.getGroupAt(sResult.getGroupCount() - 1);
			} else {
				inputText		=	sResult.getGroupAt(requiredGroup - 1);
			}

			// After the first level these positions are relative to the text chosen by the
			// previous level, not the original input.
			matchedPosition.setStartPosition(sResult.getStart());
			matchedPosition.setEndPosition(sResult.getEnd());

		} // end for


		if (lastRowNumber != -1)
			return inputText;
		else
			return "";

	}

	/**
	 * Case insensitive search. Returns true if the regular expression matches somewhere in the input.
	 */
	public static boolean search(String input, String regex) {
		
		// Defaults to a case-insensitive search.
		return search(input, regex, false);
		
	}

	/**
	 * This is for anyone who doesn't want to go through the hassle of creating Pattern, Matcher and finally grouping and then searching. Just send in the input string, and the regular expression pattern to search for. When it returns true, we assume some value was found.
	 * 
	 */
	public static boolean search(String input, String regex, boolean caseSense) {
		
		// The token is removed in finally, so it is also cleared when compiling or matching
		// throws.
		String token = LoopTracker.getInstance().addToken("Regex.Search(2) - " + regex, false);
		
		try {
			
			Pattern pattern;
			
			if (caseSense) {
				pattern = Pattern.compile(regex);
			} else {
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			}
			Matcher matcher = pattern.matcher(input);
			// find() accepts a match anywhere, not only across the whole input.
			return matcher.find();

			
		} catch (PatternSyntaxException pse) {
			if (System.getProperty("display.stack.trace.4.incorrect.regex", "false").equals("true")){
				LoggingFW.log(30000, LOG_STR, "'" + regex + "' is not a valid regular expression while SEARCH2ing", pse);
			} else {
				LoggingFW.log(30000, LOG_STR, "'" + regex + "' is not a valid regular expression while SEARCH2ing");
			}
			
			return false;
		
		} finally {
			LoopTracker.getInstance().removeToken(token);
		}
	}

	/**
	 * 
	 * This method is similar to the search method. The difference is that, after a successful search, the method fills the list 
	 * with the search results and returns the number of matched instances. So if we searched for "abc" on the text
	 * "abc 1. abc 2. abc 3" the return value will be 3, and the list will contain each instance.
	 * Returns -1 if the list is null or the regular expression is invalid.
	 *
	 */
	public static int search(String input, String regex, List<RegexSearchResult> results) {
		
		// Sanity
		int resultCount = 0;
		
		// A null list returns -1, the same as an invalid pattern, so callers must test for a
		// negative value.
		if (results == null) {
			LoggingFW.log(40000, LOG_STR, "The results arrayList is null. Cannot continue");
			return -1;
		}
		
		String token = LoopTracker.getInstance().addToken("Regex.Search(3) - " + regex, false);
		
		try {
		
			Pattern pattern;
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
	
	
			while (matcher.find()) {
				RegexSearchResult sResult = new RegexSearchResult(matcher.start(), matcher.end(), input.substring(matcher.start(), matcher.end()));
				
				// Stored groups start with group 0, the whole match, so stored index k holds group
				// k. For (a)(b), groupCount is 2 and the stored groups are group(0) and group(1).
				for (int i = 0; i < matcher.groupCount(); i++) {
					sResult.addGroup(matcher.group(i));
				}
				results.add(sResult);
				// Matches are appended to whatever the list already holds. The count covers only
				// this call, so it can be smaller than results.size().
				resultCount++;
			}
			return resultCount;
			
		} catch (PatternSyntaxException pse) {
			if (System.getProperty("display.stack.trace.4.incorrect.regex", "false").equals("true")){
				LoggingFW.log(30000, LOG_STR, "'" + regex + "' is not a valid regular expression while SEARCHing", pse);
			} else {
				LoggingFW.log(30000, LOG_STR, "'" + regex + "' is not a valid regular expression while SEARCHing");
			}
			return -1;
		} finally {
			LoopTracker.getInstance().removeToken(token);
		}
	}
	
}
