/*
 * Broadcasts each SMTP line received from or sent to a client to every registered SmtpLogViewer,
 * prefixed with a timestamp and " - ". getInstance creates one shared instance on first use, and
 * addViewer appends viewers that all later messages reach.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

public class SmtpCommandLogger {
	/** Viewers notified of each line exchanged with a client. */
	private List<SmtpLogViewer> viewers = new ArrayList<SmtpLogViewer>(10);
	private static SmtpCommandLogger singleton = null;

	public void addViewer(SmtpLogViewer aViewer)
	{
		viewers.add(aViewer);
	}
	
	public static SmtpCommandLogger getInstance() {
		if ( singleton == null ) {
			singleton = new SmtpCommandLogger();			
		}
		return singleton;
	}
	
	public void fromClient( String message ) {
		String finalMessage =  getFormattedTime() + " - " + message;
		// An exception from one viewer stops delivery of that message to the viewers after it, and
		// is logged at level 40000.
		try {
			for (int i = 0; i < viewers.size(); i++) {
				this.viewers.get(i).receivedFromClient(finalMessage);
			}
		}
		catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);			
		}
	}
	
	private String getFormattedTime() {
		// Setting the system property do.not.format.time to true gives raw epoch milliseconds
		// instead of TGlob.formatDate output.
		if ( System.getProperty("do.not.format.time", "false").equalsIgnoreCase("true") ) {
			return System.currentTimeMillis() + "";
		}
		return TGlob.formatDate(System.currentTimeMillis());
	}
	
	public void toClient( String message ) {
		String finalMessage =  getFormattedTime() + " - " + message;
		try {
			for (int i = 0; i < viewers.size(); i++) {
				this.viewers.get(i).sentToClient(finalMessage);
			}
		}
		catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);			
		}
	}
}
