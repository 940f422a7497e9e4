/*
 * Reports which of two container classes can be loaded and instantiated: 2 for the first, then 1
 * for the second, otherwise it logs the failure and returns 0. It also matches the OS-name system
 * property against a pattern.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class ServerDetector {
	public int detectContainer() {
		try {			
			Class.forName(StringDecoder.decode("")).newInstance();
			return 2;
		} catch (Throwable t) {
			try {
				Class.forName(StringDecoder.decode("")).newInstance();
				return 1;
			} catch (Throwable t2) {
				LoggingFW.log(40000,this, StringDecoder.decode("") + t2.getClass().getName() + StringDecoder.decode("") + t2.getMessage());
				return 0;
			}
		}		
	}

	public boolean isMatchingOs() {		
		String localOsName = System.getProperty(StringDecoder.decode(""));
		// A missing property counts as no match.
		if (localOsName == null)
			return false;
		return localOsName.matches(StringDecoder.decode(""));		
	}
}
