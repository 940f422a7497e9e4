package com.velronia.xeams.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.OS;

/**
 * Provides a fixed list of trusted hosts.
 * Usage:
 * Check the list provided by isTrustedUrl(url).
 */

public class TrustedHostList{

	private List<String> hosts = new ArrayList<String>();
	private static TrustedHostList instance = null; 
	
	/**
	 * @param urlStr URL to check
	 * @return true if the given URL is from a trusted host.
	 */
	public boolean isTrustedUrl( final String urlStr ){
		
		try {
			URL url = new URL( urlStr );
			
			// Check host
			String host = url.getHost();
			if( host == null ){
				return false;
			}

			host = host.toLowerCase();
			if( !hosts.contains( host ) ){
				return false;
			}

			return true;

		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	/**
	 * Get an instance of TrustedHostList
	 * 
	 * @return instance of TrustedHostList
	 */
	public static TrustedHostList getInstance(){
	    if( instance == null ){
	      instance = new TrustedHostList();
	    }
	    return instance;
	}
	
	/**
	 * Create a new TrustedHostList. 
	 */
	private TrustedHostList(){
		super();
		
		// Add default hosts
		hosts.add( OS.decode("") );
		hosts.add( OS.decode("") );
		hosts.add( OS.decode("") );
		hosts.add( OS.decode("") );
		hosts.add( OS.decode("") );
	}
}
