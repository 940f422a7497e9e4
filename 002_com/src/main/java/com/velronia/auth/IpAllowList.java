package com.velronia.auth;

import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.dns.IpAddressUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**********
 * To handle a list of IP addresses. 
 * 
 * Checks if an IP address matches any of the IP address patterns in the list. 
 * 
 */
public class IpAllowList {
	
	protected Set<String> entries = new HashSet<String>();
	
	/****************
	 * Parse and load the entries contained in the supplied serialized string containing IP address patterns.
	 */
	public boolean loadEntries(String in) {
		if(in == null || in.isEmpty()) {
			return false;
		}
		List<String> parts = FileUtils.split(in, StringDecoder.decode(""));
		entries.addAll(parts);
		return entries.size() > 0;
	}
	
	/*******************
	 * Generates a serialized string representation of the ip addresses in this class.
	 */
	public String serialize() {
		return FileUtils.join(sortedEntries(), StringDecoder.decode(""));
	}
	
	public List<String> sortedEntries() {
		List<String> out = new ArrayList<String>();
		if(entries != null) {
			out.addAll(entries);
			Collections.sort(out);
		}
		return out;
	}
	
	public boolean addEntry(String entry) {
		if(entries == null) {
			entries = new HashSet<String>();
		}
		return entries.add(entry);
	}
	
	/***********
	 * Does the supplied ip address match any entry?
	 */
	public boolean matchesAny(String ip) {
		if(NetworkUtils.isLocalAddress(ip)) {
			return true;
		}
		if(entries == null || entries.size() == 0) {
			return true;
		}
		for(String s : entries) {
			if(IpAddressUtils.matchesPattern(ip, s)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean removeEntry(String name) {
		if(entries == null) {
			return false;
		}
		return entries.remove(name);
	}
}
