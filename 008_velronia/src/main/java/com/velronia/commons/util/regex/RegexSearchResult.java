package com.velronia.commons.util.regex;

import java.util.ArrayList;

/**
 * This class contains the results from a regular expression search.<br>
 */
public class RegexSearchResult {
	
  private int start;
	/**
	 * Exclusive, as with Matcher.end(), so end - start is the match length.
	 */
	private int end;
	private String resultString;
	/**
	 * Group texts in match order; index 0 holds the whole match.
	 */
	private ArrayList groups;

	/**
	 * Creates a new instance of this object and sets its internal regular expression 
	 * search results to what was provided here
	 * @param start
	 * @param end
	 * @param resultString
	 */
	public RegexSearchResult(int start, int end, String resultString) {
		
		super();
		this.start = start;
		this.end = end;
		this.resultString = resultString;
		groups = new ArrayList(5);
	}
	/**
	 * Add a new search result. This method appends the <code>groupText</code> to the existing list
	 * of group.
	 * @param groupText
	 * @return new total number of groups <code>groupText</code> added included
	 */
	public int addGroup(String groupText) {
		groups.add(groupText);
		return groups.size();	
	}
	/**
   * Get String of search results inside this sub group
   * @param groupNum
   * @return Get individual search phrase {#0, #1, #2...}, "" if there is no such group
   */
	public String getGroupAt(int groupNum) {
		
		// An index at or past the end returns "" instead of throwing.
		if(groupNum >= groups.size()) {
			return "";
		}
		return (String) groups.get(groupNum);
	}
	/**
   * Get total number of sub groups inside this search result.
   */	
	public int getGroupCount() {
		return groups.size();	
	}
	/**
	 * Return the list of interesting search results. Result #0 is the whole result, result #1
	 * is the first sub result, #2 is second result etc....
	 */
	public ArrayList getGroups() {
		// Returns the live list, so changes to it change this result.
		return groups;
	}
	/**
	 * Gets the the character position of where this match ended
	 */
	public int getEnd() {
		return end;
	}
	/**
	 * Get the actual resulting string (entire phrase minus the group stuff)
	 */
	public String getResultString() {
		return resultString;
	}
	/**
	 * Get the the character position of where this match started
	 */
	public int getStart() {
		return start;
	}
	/**
	 * Set the the character position of where this match ended
	 */
	public void setEnd(int end) {
		this.end = end;
	}
	/**
	 * Set the actual resulting string (entire phrase minus the group stuff)
	 */
	public void setResultString(String resultString) {
		this.resultString = resultString;
	}
	/**
	 * Set the the character position of where this match started
	 */
	public void setStart(int start) {
		this.start = start;
	}

	public String toString() {
		return "Start = " + start + ", End = " + end + ", String = " + resultString;
	}
}
