/*
 * Holds a set of allowed address patterns, filled from a pipe-delimited string or one entry at a
 * time, and decides whether an address may connect; AdminManager.checkLogin builds one for each
 * login from the admin's stored list.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.net.IpAddressUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IpAllowList
{
	protected Set<String> allowedAddresses =  new HashSet<>();
	
	/**
	 * Returns false for null or empty input, otherwise true if the set is non-empty afterwards,
	 * counting earlier additions; for example, "a|b" adds two entries and returns true.
	 */
	public boolean addFromDelimited( String delimted )
	{
		if ( delimted == null || delimted.isEmpty() ) {
			return false;
		}
		
		List<String> parsedAddresses = FileUtil.splitToList( delimted, "|" );
		allowedAddresses.addAll( parsedAddresses );
		if ( allowedAddresses.size() > 0 ) {
			return true;
		}
		return false;
	}
	
	public List<String> getAddresses()
	{
		List<String> sorted = new ArrayList<>();
		if ( allowedAddresses != null ) {
			sorted.addAll( allowedAddresses );
			Collections.sort( sorted );
		}
		return sorted;
	}
	
	public String toDelimitedString()
	{
		return FileUtil.join( getAddresses(), "|" );
	}

	public boolean addAddress( String address )
	{
		if ( allowedAddresses == null ) {
			allowedAddresses = new HashSet<>(); 
		}
		return allowedAddresses.add( address );
	}
	
	/**
	 * The local host always passes and an empty set allows everything; otherwise, the address is
	 * allowed once IpAddressUtil.matchesPattern accepts any one pattern.
	 */
	public boolean isAllowed( String address )
	{
		// Always accept local addresses
		if ( NetworkUtil.isLocalHost(address) ) {
			return true;
		}
		
		// If the list is empty, then its covered. Allow it
		if ( allowedAddresses == null || allowedAddresses.size() == 0 ) {
			return true;
		}
		
		// Check if the incoming address matches one of the patterns in the list
		for ( Iterator<String> i = allowedAddresses.iterator(); i.hasNext(); ) {
			String ip = i.next();
			if ( IpAddressUtil.matchesPattern( address, ip )) {
				return true;
			}
		}
		return false;
	}

	public boolean removeAddress( String address ) {
		
		if ( allowedAddresses == null ) {
			return false; 
		}
		return allowedAddresses.remove( address );
	}
	
}
