/*
 * Fans out each IMAP line received from or sent to a client to every registered ImapLogViewer,
 * prefixed with " - ". A single shared instance is created on first request. An exception from a
 * viewer is logged and stops delivery to the viewers after it.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

public class ImapCommandLogger {
	
	/**
	 * Viewers are called in registration order; duplicates are not filtered, so a viewer added
	 * twice gets each line twice.
	 */
	private List<ImapLogViewer> viewers = new ArrayList<ImapLogViewer>(10); 
	private static ImapCommandLogger singleton = null;
	
	public void addViewer(ImapLogViewer aViewer) {
		viewers.add(aViewer);
	}
	
	public static ImapCommandLogger getInstance() {
		if (singleton == null) {
			singleton = new ImapCommandLogger();
		}
		
		return singleton;
	}
	
    public void fromClient(String message) { 
    	String finalMessage = " - " + message;
    	try {
	    	// An exception from one viewer ends the loop, so later viewers miss that line.
	    	for (int i = 0; i < viewers.size(); i++) {
	    		viewers.get(i).receivedFromClient(finalMessage);
	    	}
    	} catch (Exception e) {
    		LoggingFW.log(40000, this, e.getMessage(), e);
    	}
    }

    public void toClient(String message) { 
        String finalMessage = " - " + message;
        try {
	    	for (int i = 0; i < viewers.size(); i++) {
	    		viewers.get(i).sentToClient(finalMessage);
	    	}
    	} catch (Exception e) {
    		LoggingFW.log(40000, this, e.getMessage(), e);
    	}
   }
}
