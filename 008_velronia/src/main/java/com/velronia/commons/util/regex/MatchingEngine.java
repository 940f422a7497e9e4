package com.velronia.commons.util.regex;

import com.velronia.commons.util.LoopTracker;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matching engine allows to perform regular expressions based search excercises.<br>
 */
public class MatchingEngine {

	private static final String CLASS_NAME = MatchingEngine.class.getName();

	/**
	 * This function returns the first instance of the specified regex search
	 * found at some place in given input text
	 * @param searchIn input text
	 * @param searchFor regex search that we are trying find
	 * @return matching string, "" if no match found
	 */
	public static String extract(String searchIn, String searchFor) {
		
		// Registers the search with LoopTracker while it runs; the returned key is required to
		// remove the entry afterwards.
		String key = LoopTracker.getInstance().addToken("Regex Extract - " + searchFor, false);
		String answer = extract(searchIn, searchFor, 1);
		LoopTracker.getInstance().removeToken(key);
		return answer;
	}
	/**
	 * This function returns the specified instance of the regex search found at
	 * some place in given input text
	 * 
	 * @param searchIn
	 *          input text
	 * @param searchFor
	 *          regex search that we are trying find
	 * @param instanceNum
	 *          instance of find that we are interested in
	 * @return matching string, "" if no match found
	 */
	public static String extract(String searchIn, String searchFor, int instanceNum) {
		String returnString = "";
		try {
		  // Matching is case-insensitive in every search method of this class.
		  Pattern pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher(searchIn); 
			
			// instanceNum is 1-based; after this it counts matches to skip, e.g. 3 skips two
			// matches and returns the third. A value of 0 or below never counts down to zero, so
			// "" is returned.
			instanceNum--;
			while (true) {
				if (!m.find()) return ""; //NOT FOUND
				if(instanceNum != 0) {				//instance id decrementing until #1
					instanceNum--;
					continue;
				}
				// Same text as m.group(), the whole match rather than any capture group.
				returnString = searchIn.substring(m.start(), m.end());
				break;
			}
		} catch (PatternSyntaxException pse) { //could still fail
		  LoggingFW.log(30000, CLASS_NAME, "'" + searchFor + "' is not a valid regular expression");
			return "";
		}

		return returnString;
	}
	
	/**
	 * This function determines where in originalString does the searchPattern first appear 
	 * @param originalString
	 * @param parsePattern
	 * @return the index of the searchPattern in originalString, -1 if not found
	 */
	public static int indexOf(String originalString, String parsePattern) {
		
    // search appends results in match order, so index 0 is the leftmost match; it returns -1 for
    // an invalid pattern, which the matchesFound check covers.
    ArrayList<RegexSearchResult> srList = new ArrayList(5);
    int matchesFound = search(originalString, parsePattern, srList);
    
    if(matchesFound > 0 && srList.size() != 0) {
      RegexSearchResult aResult = (	RegexSearchResult) srList.get(0);
      if(aResult == null) return -1;
      return aResult.getStart();
    }
    return -1;
	}
	
	/**
	 * This function is used to check a group of regexSearches in subsequent searches.
	 * @param originalString String that needs to be searched
	 * @param searchFor a string array of regular expression to be used in subsequent searches
	 * @param srr [OUT] ArrayList that gets filled in with result of each search
	 * @return true if the last <code>searchFor</code> condition was met, false otherwise
	 */
	public static boolean multiSearch(String originalString, String [] searchFor, ArrayList srr) { 
		
		String strToSearchIn = originalString;
		// Each pattern searches the text matched by the previous successful pattern; a pattern
		// with no match leaves that text unchanged and the loop moves on.
		for(int i=0; i<searchFor.length; i++) {
			srr.clear();
			if(0 < search(strToSearchIn, searchFor[i], srr)) {
				//pattern found
				if(i==searchFor.length-1) return true;
				// srr holds only the current pattern's matches, so this reads match number i+1 of
				// that pattern, counting from 1.
				RegexSearchResult sResult = (RegexSearchResult) srr.get(i);
				strToSearchIn = sResult.getResultString();				
			}
		}
		// Also reached when searchFor is empty.
		return false;
	}
	/**
	 * This function is same as the multiSearch function except it uses a new structure for defining the regex parameters.
	 * @param originalString text to be searched
	 * @param regexParams search parameters applied one after another
	 * @param mp [OUT] position of the last match
	 * @return the resulting text, "" if nothing was found
	 */
	public static String search(String originalString, RegexSearchParam [] regexParams, MatchedPosition mp) {
		
		// Stays -1 only if the first row has an empty or null regex, which yields "".
		int lastRowNumber = -1;
		ArrayList srr = new ArrayList();
		String strToSearchIn = originalString;
		int totalRows = regexParams.length;
		
		if(totalRows == 0) { //no search params
			return "";
		}
		
		for(int i=0; i< totalRows ; i++) {
			
			String searchFor = regexParams[i].getRegexString();
			// An empty or null regex ends the chain; later rows are ignored and the current text
			// is returned.
			if(searchFor == null || searchFor.length() == 0) break;
			
			lastRowNumber = i;
			srr.clear();
			int totalInstances = search(strToSearchIn, searchFor, srr);
			if(totalInstances <= 0) {
				//not even one instance found
				return "";
			}
			
			//at least one instance found
			//take the required instance, or the last instance if fewer were found
			
			int requiredInstance = regexParams[i].getInstanceNumber();
			int requiredGroup = regexParams[i].getGroupNumber();
			// Instance numbers are 1-based and clamped to the last match, e.g. instance 5 with 3
			// matches uses the third.
			totalInstances = (totalInstances >= requiredInstance?requiredInstance:totalInstances);
			RegexSearchResult sResult = (RegexSearchResult) srr.get(totalInstances - 1);
			
			// Nothing stored means the pattern has at most one capture group; the whole match then
			// feeds the next row.
			if(sResult.getGroupCount() == 0) {
				strToSearchIn = sResult.getResultString();				
			}
			else if(sResult.getGroupCount() < requiredGroup) {
				/*
				 * Fewer groups were found than the required group.
				 * In this scenario, simply pick up the last group by default
				 */
				strToSearchIn = sResult.getGroupAt(sResult.getGroupCount() - 1);				
			}
			else {
				// requiredGroup is 1-based into the stored groups: 1 is the whole match, 2 the
				// first capture group.
				strToSearchIn = sResult.getGroupAt(requiredGroup-1);					
			}

			// Positions index the text this row searched, which after the first row is the
			// previous row's result; mp ends with the last row's match.
			mp.setStartPosition(sResult.getStart());
			mp.setEndPosition(sResult.getEnd());
		}
		if(lastRowNumber == -1) return "";
		else return strToSearchIn;
	}

	/**
	 * This function returns true if the specified regex is found in the
	 * supplied string
	 * @param searchIn
	 * @param searchFor
	 * @return true if searchFor is matched in the string searchIn, false otherwise
	 */
	public static boolean search(String searchIn, String searchFor) {
		
		// The token is removed in finally, so it is cleared after a match, no match or an invalid
		// pattern.
		String key = LoopTracker.getInstance().addToken("Regex.Search(2) - " + searchFor, false);
		try {
		  Pattern pattern = Pattern.compile(searchFor,Pattern.CASE_INSENSITIVE);
	    Matcher m = pattern.matcher(searchIn);
			return m.find();
		} catch (PatternSyntaxException pse) { //could still fail
			LoggingFW.log(30000, CLASS_NAME, "'" + searchFor + "' is not a valid regular expression");
			return false;
		} finally {
			LoopTracker.getInstance().removeToken(key);
		}
	}
	/**
	 * This method returns the number of times searchFor string is found within searchIn and collection of regex search results
	 * @param searchIn [IN] input text
	 * @param searchFor [IN] text to be searched
	 * @param regExSrchResults [OUT] this ArrayList will contain the result of the regex search per instance. Caller must instantiate this object.
	 * @return number of times search was found. Returns -1 if invalid expression was passed
	 */
	public static int search(String searchIn, String searchFor, ArrayList regExSrchResults) {
		int resultCount = 0;
		Matcher m;
		
		// Checked before the token is registered, so this early return has nothing to remove.
		if(regExSrchResults == null) {
		  LoggingFW.log(40000, CLASS_NAME, "The results arrayList is null. Cannot continue");
			return -1;
		}
		
		
		String key = LoopTracker.getInstance().addToken("Regex.Search(3) - " + searchFor, false);
		try {
		  Pattern pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
      m = pattern.matcher(searchIn);
		    while (m.find()) {
		    	// Results are appended without clearing the list; callers clear it, and the return
		    	// value counts only this call's matches.
		    	RegexSearchResult sResult = new RegexSearchResult(m.start(), m.end(), searchIn.substring(m.start(), m.end()));
		    	// Stores m.group(0) up to m.group(groupCount()-1), so index 0 is the whole match.
		    	for(int i=0; i< m.groupCount(); i++) sResult.addGroup(m.group(i));
		    	regExSrchResults.add(sResult);
		    	resultCount++;
		    }
		} catch (PatternSyntaxException pse) { //could still fail
		  LoggingFW.log(30000, CLASS_NAME, "'" + searchFor + "' is not a valid regular expression");
			// compile fails before any result is added, so the list is unchanged; -1 tells an
			// invalid pattern apart from zero matches.
			return -1;
		} finally {
			LoopTracker.getInstance().removeToken(key);
		}

		return resultCount;
	}
}
