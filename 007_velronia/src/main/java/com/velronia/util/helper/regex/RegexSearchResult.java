package com.velronia.util.helper.regex;

import java.util.ArrayList;

/**
 * This class stores the search results. The object is mutable and not thread safe.
 */
public class RegexSearchResult {

	private int start;
	/**
	 * end is exclusive, as returned by Matcher.end. A match "ab" at index 3 gives start 3 and end
	 * 5.
	 */
	private int end;
	private String resultString;
	private ArrayList groups;

	/**
	 * Data must be provided when constructing the object
	 * @param start start position
	 * @param end end position
	 * @param resultString result string
	 */
	public RegexSearchResult(int start, int end, String resultString) {
		this.start = start;
		this.end = end;
		this.resultString = resultString;
		// Groups start empty and are filled in call order by addGroup.
		groups = new ArrayList(5);
	}

	/**
	 * Adds a group to the search result. The total group count
	 * is returned.
	 * @param groupText group text
	 * @return total group count
	 */
	public int addGroup(String groupText){
		groups.add(groupText);
		// The returned count is one more than the index of the group just added.
		return groups.size();
	}

	/**
	 * Returns the end position
	 * @return end position
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * Returns the text of the group found at the given index.
	 * The index begins with zero. An empty string is returned
	 * if the index is beyond the last group.
	 * @param index zero based index
	 * @return text of the group
	 */
	public String getGroupAt(int index){
		// An index past the end gives "", but a negative index goes to ArrayList.get, which
		// throws. A stored group may itself be null.
		if (index>=groups.size()) return "";
		return (String)groups.get(index);
	}

	/**
	 * Returns the number of groups in teh search result
	 * @return number of groups
	 */
	public int getGroupCount(){
		return groups.size();
	}

	/**
	 * Returns the group collection. Should be treated as immutable
	 * @return group collection
	 */
	public ArrayList getGroups() {
		// This is the live list, so a caller's changes alter getGroupCount and getGroupAt.
		return groups;
	}

	/**
	 * Returns the search result
	 * @return search result
	 */
	public String getResultString() {
		return resultString;
	}

	/**
	 * Returns the start position for the result
	 * @return start position
	 */
	public int getStart() {
		return start;
	}

	/**
	 * Sets the end position of the result
	 * @param end end position of the result
	 */
	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * Changes the result string
	 * @param resultString result string
	 */
	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	/**
	 * Changes the start position for the result string
	 * @param start start position
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * For dev use
	 * @return Printable representation
	 */
	public String toString(){
		return "Start = " + start + ", End = " + end + ", String = " + resultString;
	}
}
