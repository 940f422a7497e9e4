package com.velronia.util.helper.regex;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchedPosition;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Case insensitive regular expression searching helpers.
 */
public class MatchingEngine {

	private static final String LOG_STR = "com.velronia.util.help.regex.MatchingEngine";

	/**
	 * Searches for multiple occurances. The original input is searched
	 * using the first regular expression. If that is successful then the
	 * substring is searched for the next, and so on. The output is
	 * returned in the RegexSearchResult arraylist. If the last search finds
	 * nothing then false is returned and arraylist remains empty. If needed it is ensured that
	 * the provided ArrayList is empty
	 * @param orgInput original input string
	 * @param searchFor all search strings
	 * @param results the results are returned in this array
	 * @return true if the search was successful, falase otherwise
	 */
	public static boolean multiSearch(String orgInput, String[] searchFor, ArrayList results){
		String input = orgInput;

		for (int i=0; i<searchFor.length; i++){
			// Results are cleared before each step, so on return the list holds only the last
			// step's matches. A step that finds nothing leaves the input unchanged for the next
			// regex.
			results.clear();
			if (0 < search(input, searchFor[i], results)){
				// got result
				if (i==searchFor.length-1) return true;
				// pick up the result at the current index and search it next time
				RegexSearchResult sResult = (RegexSearchResult) results.get(i);
				input = sResult.getResultString();
			}
		}
		return false;
	}

	/**
	 * Searches for a string using a regular expression. If provided, the
	 * ArrayList will be populated with the results. In case of invalid
	 * regular expression, this method returns -1 and ArrayList remains
	 * untouched. If the ArrayList is provided as null then the code
	 * immediately returns with -1.
	 * @param input input string
	 * @param searchFor search string
	 * @param results arraylist containing the results
	 * @return number of results, -1 in case of invalid regular expression
	 */
	public static int  search(String input, String searchFor, ArrayList results){
		LoggingFW.log(10000, LOG_STR, "Will search for: " + searchFor);
		Pattern pattern;
		int resultCount = 0;
		if (results == null){
			LoggingFW.log(40000, LOG_STR, "The results arrayList is null. Cannot continue");
			return -1;
		}

		try{
			// Every search is case insensitive, and the pattern is compiled again on each call.
			pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);

			while (matcher.find()){
				// end is exclusive, so this substring is exactly the matched text.
				RegexSearchResult sResult = new RegexSearchResult(matcher.start(), matcher.end(), input.substring(matcher.start(), matcher.end()));

				// stores the capture groups 1 to groupCount, so list index k holds group k+1
				for (int i=0; i<matcher.groupCount(); i++){
					sResult.addGroup(matcher.group(i + 1));
				}
				results.add(sResult);
				resultCount ++;
			}
			return resultCount;
		}catch (PatternSyntaxException pse){
			LoggingFW.log(30000, LOG_STR, "'" + searchFor + "' is not a valid regular expression");
			return -1;						
		}
	}

	/**
	 * Searches for a string using a regular expression. This method
	 * looks for a case insensitive match anywhere in the input and also traps the
	 * PatternSynatxException. If the regular expression is invalid, then
	 * false is returned.
	 * @param input input string
	 * @param searchFor search string
	 * @return true if found
	 */
	public static boolean search(String input, String searchFor){
		try{
			Pattern pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			return matcher.find();
		}catch (PatternSyntaxException pse){
			LoggingFW.log(30000, LOG_STR, "'" + searchFor + "' is not a valid regular expression");
			return false;			
		}
	}

	/**
	 * Extracts the first available search result. In case
	 * of error a zero length String is returned.
	 * @param inputText input string
	 * @param regexParams regular expressions along with instance and group numbers
	 * @param matchedPosition the position of the string will be populated in this object
	 * @return String extracted matched string
	 */
	public static String search(String inputText, RegexSearchParam [] regexParams, MatchedPosition matchedPosition){
		String searchFor;
		int requiredInstance;
		int requiredGroup;

		ArrayList matchedInstances = new ArrayList(10);

		int lastRowNumber = -1;
		int totalRows = regexParams.length;

		if (totalRows==0){
			return "";  // there is no regular expression to match
		}

		for (int i=0; i<totalRows; i++){
			searchFor = regexParams[i].getRegexString();										
			// A null or empty regex ends the chain and later params are ignored. If the first one
			// is empty, "" is returned.
			if (searchFor==null || searchFor.length()==0) break;
			lastRowNumber = i;

			matchedInstances.clear();
			int totalInstances = search(inputText, searchFor, matchedInstances);
			// An invalid regex (-1) and no match (0) both give "".
			if (totalInstances<=0){
				// no such result
				return "";
			}

			requiredInstance = regexParams[i].getInstanceNumber();
			requiredGroup = regexParams[i].getGroupNumber();

			// The instance number begins with 1
			// but element numbers with 0, so need
			// to subtract 1 from the instance#
			if (totalInstances >= requiredInstance){
				// If fewer matches exist than requested, the last match is used: with 3 matches
				// and instance 5, the third is taken. An instance number below 1 is not clamped,
				// and get fails on it.
				totalInstances = requiredInstance;
			}

			// picks up the corresponding instance
			RegexSearchResult sResult = (RegexSearchResult) matchedInstances.get(totalInstances-1);

			// picks up the corresponding group from the instance.
			// if group position is beyond last then grabs the last group
			if (sResult.getGroupCount()==0){
				// Each step's extracted text becomes the next step's input, so later regexes
				// search only inside the earlier extraction.
				inputText = sResult.getResultString();
			}
			else if (sResult.getGroupCount() < requiredGroup){
				inputText = sResult.getGroupAt(sResult.getGroupCount()-1);  // picks up the last one
			}
			else{
				// pick up the numbered group
				inputText = sResult.getGroupAt(requiredGroup-1); // 0 based
			}

			// establish the start and end characters/positions            
			matchedPosition.setStartPosition(sResult.getStart());
			matchedPosition.setEndPosition(sResult.getEnd());
		}
		if (lastRowNumber != -1){
			// still not empty. This means the regex matching was 
			// successfully executed
			return inputText;						
		}
		return "";
	}
}
