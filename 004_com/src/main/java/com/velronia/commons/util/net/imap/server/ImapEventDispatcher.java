/*
 * Sends a string to each registered OutputSink in registration order, after putting a decoded
 * string in front of it. broadcastResponse delivers it through write and broadcastNotice through
 * writeLine. getInstance hands out a shared dispatcher, but the public constructor also allows
 * separate ones, each with its own list.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Broadcasts responses and notices to all registered listeners.
 */
public class ImapEventDispatcher {

	/**
	 * Sinks are kept in registration order. Adding the same sink twice makes it receive every
	 * message twice.
	 */
	private List<OutputSink> listeners;

	private static ImapEventDispatcher instance = null;
	
	
	public ImapEventDispatcher() {
		listeners = new ArrayList<OutputSink>(10);				
	}
	
	
	public void addListener( OutputSink listener) {
		listeners.add(listener);
	}
	

	
	public void broadcastResponse(String str) {				
		try {
			str = StringDecoder.decode("") + str ;
			// An exception from any sink ends the loop, so the sinks after it miss that message,
			// and the exception is only logged.
			for( int i=0; i<listeners.size(); i++) {
				OutputSink sink = (OutputSink)listeners.get(i);
				sink.write( str);
			}
		} catch( Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}		
	}

	
	public void broadcastNotice(String str) {				
		try {
			str = StringDecoder.decode("") + str ;
			for( int i=0; i<listeners.size(); i++) {
				OutputSink sink = (OutputSink)listeners.get(i);
				sink.writeLine( str);
			}
		} catch( Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}		
	}


	public static ImapEventDispatcher getInstance() {
		if( instance == null ) {
			instance = new ImapEventDispatcher();
		}
		return instance;
	}
	
}
