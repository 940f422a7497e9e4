/*
 * Holds a named rule made of string lists (direct recipients, pending forwards, forwards,
 * exclusions, aliases) plus an enabled flag, with read access to some of them.
 */
package com.velronia.xeams.distlist;

import java.util.ArrayList;
import java.util.List;

public class ForwardRules {
	List<String> directRecipients;
	List<String> pendingForwards = new ArrayList<String>();
	List<String> forwardList;
	List<String> excludedRecipients;
	List<String> aliasList = new ArrayList<String>();
	String name;
	boolean enabled;
		
	/**
	 * Starts disabled with every list empty; name stays null.
	 */
	public ForwardRules(){
		directRecipients = new ArrayList<String>();
		forwardList = new ArrayList<String>();
		
		excludedRecipients = new ArrayList<String>();
		enabled = false;
	}
	
	/**
	 * @return the directRecipients
	 */
	public List<String> getDirectRecipients() {
		// Returns the held list itself, not a copy, so a caller's edits change this rule.
		return directRecipients;
	}

	/**
	 * @return the forwardList
	 */
	public List<String> getForwardList() {
		return forwardList;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the excludedRecipients
	 */
	public List<String> getExcludedRecipients() {
		return excludedRecipients;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
}
