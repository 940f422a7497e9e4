package com.velronia.commons.security;

import org.apache.commons.lang.StringUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.IpAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StringListSet {

	protected Set<String> items = new HashSet<String>();
														 
	public boolean removeItem(String item) {
		
		if (items == null) return false;
		
		return items.remove(item);
	}
	
	public String toCsv() {
		
		return TGlob.listToCSV(getSortedItems(), "|");
	}
	public boolean addAllFromCsv(String input) {
		if (input == null || input.isEmpty()) return false;
		List<String> addresses = TGlob.csvToList(input, "|");
		items.addAll(addresses);
		
		
		if (items.size() <= 0) return false;
		
		return true;
	}
	
	public boolean addItem(String item) {
		if (items == null) items = new HashSet<String>();
		
		return items.add(item);
	}
	
	/**
	 *  
	 * @return a sorted list of items
	 */
	public List<String> getSortedItems(){
		List<String> sorted = new ArrayList<String>();
		if (items != null ) { 
			sorted.addAll(items);
			Collections.sort(sorted);
		}
		
		return sorted;
	}
	
	/**
	 * This function determines if the given host address matches one of the stored addresses or 
	 * address ranges.
	 * 
	 * If the given hostAddress is blank or null, returns true.
	 */
	public boolean  matchesAny(String hostAddress) {
		
		if (StringUtils.isBlank(hostAddress)) return true;
		
		/**
		 * If there is nothing loaded in the allowed list, then default behavior is to allow everything
		 */
		if (items == null || items.size() == 0) return true;
		
		String allowed = null;
		for (Iterator<String> iterator = items.iterator(); iterator.hasNext();) {
			
			allowed = iterator.next();
			
			/* This returns true if the address matches one of the allowed addresses or address ranges;*/
			if (IpAddress.matchesHost(hostAddress, allowed)) return true;
		}
		
		return false;
	}
	
	
}
