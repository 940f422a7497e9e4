/*
 * Keeps one lazily created instance holding a sender-address prefix, which is read from a system
 * property with a fixed default on first use, or set directly. isWatchdogSender tests whether a
 * From address starts with that prefix.
 */
package com.velronia.xeams.stagingserver;

import unnamed.StringDecoder;

public class WatchdogResponder {
	
	
	 /* DESIGN NOTE: Implemented as a singleton, but the prefix can be
	 * changed through setResponderPrefix(). */
		
	
	private String responderPrefix = null;
	
	public String getResponderPrefix() {
		if ( responderPrefix == null ) {
			
			
			
			responderPrefix = System.getProperty(StringDecoder.decode(""), "example_watchdog_responder@");
		}
		
		return responderPrefix;
	}
	
	private static WatchdogResponder instance = null;;
	
	public static WatchdogResponder getInstance() {
		if ( instance == null ) {
			instance = new WatchdogResponder();
		}
		
		return instance;
	}
	
	private WatchdogResponder() {}
	
	
	/**
	 * Setting null makes the next getResponderPrefix call read the system property again.
	 */
	public void setResponderPrefix(String responderPrefix) {
		this.responderPrefix = responderPrefix;
	}

	public boolean isWatchdogSender(String fromAddress) {
		
		// fromAddress must be non-null; the match is case-sensitive.
		return fromAddress.startsWith( getResponderPrefix() );
	}
}
