package com.velronia.commons.util.regex;

import java.util.ArrayList;

/**
 * RegexSearchResult objects are created to store the start and end position
 * where a pattern is found in a String.  
 */
public class RegexSearchResult {

    /**
     * Start and end are offsets in the text that was searched, with end exclusive as Matcher.end
     * reports it.
     */
    private int start;    
    private int end;
    private String resultString;
    private ArrayList groups;
    
    /**
     * Constructor
     */    
    public RegexSearchResult(int start, int end, String resultString) {
    		this.start = start;
    		this.end = end;
    		this.resultString = resultString;
    		// The capacity of 5 is only an initial size, and the list grows as groups are added.
    		this.groups = new ArrayList(5);
    }

    /**
     * Adds a group to the RegexSearchResult
     * @param groupText String to add
     * @return Number of groups currently including this one
     */    
    public int addGroup (String groupText) {
    		groups.add(groupText);
    		// The count includes the group just added.
    		return groups.size();
    }

    /**
     * Returns the stored end position.
     * @return End position.
     */
    public int getEnd() {
    		return end;
    }

	/**
	 * Returns the string at the specified index in the group array list.
	 * @param index Index of the group to return
	 * @return String stored at the specified position, or an empty string if the index
	 * is beyond the array size.
	 */
	public String getGroupAt(int index) {
		// The index must be non-negative. Only indexes past the end are mapped to "".
		if (index >= groups.size()) {
			return("");
		}
		return (String) groups.get(index);
	}

	/**
	 * Returns the count of the groups stored for the search results
	 * @return Number of string stored in the grouping 
	 */
	public int getGroupCount() {
		return groups.size();
	}

	/**
	 * Returns a reference to the group where matched groups are stored. DO NOT MODIFY
	 * @return Reference to the groups ArrayList.
	 */
	public ArrayList getGroups() {
		// This is the live list, so any change made through it alters this result.
		return groups;
	}
	
	/**
	 * Returns the stored string assocuated with this result 
	 * @return Text stored at the specified position
	 */
	public String getResultString() {
		return resultString;
	}

	/**
	 * Returns the stored start position in the search result
	 * @return Start position.
	 */
	public int getStart() {
		return start;
	}
	
	/**
	 * Sets the end position
	 * @param end Ending position
	 */
	public void setEnd(int end) {
		this.end = end;
	}
       	
	/**
	 * Sets the string stored in this result
	 * @param resultString String to store
	 */
	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	/**
	 * Sets the start position
	 * @param start Starting position
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * Standard toString implementation
	 */
    public String toString() {
    		return ("Start = " + start + ", End = " + end + ", String = " +  resultString);
    }	

}
