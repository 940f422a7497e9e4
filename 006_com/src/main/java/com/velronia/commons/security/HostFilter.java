/*
 * Holds a set of host patterns and decides whether an IP address is allowed. Local addresses
 * always match, and so does any address while the set is empty or null. Otherwise the address must
 * match at least one pattern according to IpAddressUtils.matchesHost. Patterns can be added one at
 * a time or as a pipe-separated string, and joinPatterns writes them back sorted in the same form.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.net.IpAddressUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HostFilter
{
	protected Set<String> patterns = new HashSet<String>();

	public boolean addPatterns(String inputString)
	{
	    List<String> tokenizedPatterns;
	    
	    if (inputString == null || inputString.isEmpty())
	    {
	    	return false;
	    }
	    
	    tokenizedPatterns = FileUtils.split(inputString, "|");
	    patterns.addAll(tokenizedPatterns);
	    // Reports whether the set is non-empty afterwards, so this is true even when every token
	    // was already present.
	    if (patterns.size() > 0)
	    {
	    	return true;
	    }
	    
	    return false;
	}
	
	public boolean removePattern(String pattern)
	{
		if (patterns == null)
		{
			return false;
		}
		
		return patterns.remove(pattern);
	}

	public boolean matches(String ipAddr)
	{
		if (NetworkUtils.isLocalAddress(ipAddr))
		{
		    return true;
		}
		
	    if (patterns == null || patterns.size() == 0)
	    {
	    	return true; // if there is no pattern defined then allow all.
	    }
	    
		for (String ipPattern : patterns)
		{
			if (IpAddressUtils.matchesHost(ipAddr, ipPattern))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Return a sorted list of patterns
	 */
	public List<String> getPatterns()
	{
	    List<String> sortedPatterns;
	    sortedPatterns = new ArrayList<String>();
	    
	    if (patterns != null)
	    {
	    	sortedPatterns.addAll(patterns);
	    	// Sorting fixes the output order, which the HashSet does not guarantee, so
	    	// joinPatterns gives the same string for the same set.
	    	Collections.sort(sortedPatterns);
	    }
	    
	    return sortedPatterns;
	}

	public boolean addPattern(String pattern)
	{
		if (patterns == null)
		{
			patterns = new HashSet<String>();
		}
		
		return patterns.add(pattern);
	}
	
	public String joinPatterns()
	{
		return FileUtils.join(getPatterns(), "|");
	}
}
