/*
 * Logs JavaMail connection and transport events through LoggingFW, always passing the value 10000
 * as the first argument. The three connection callbacks, opened, closed and disconnected, all go
 * through logConnectionEvent, which picks one of three fixed messages by event type. The three
 * transport callbacks, delivered, not delivered and partially delivered, all go through
 * logTransportEvent, which logs the invalid, sent and unsent address lists in that order. The
 * class keeps no fields, so one instance can be registered as both listener kinds on the same
 * transport.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

import unnamed.StringDecoder;

public class MailEventLogger	implements TransportListener, ConnectionListener {
	
	public void closed(ConnectionEvent e) {
		logConnectionEvent(e);
		
	}
	
	private void logConnectionEvent(ConnectionEvent e) {
		// An event type other than these three constants produces no log line at all.
		if (e.getType() == ConnectionEvent.CLOSED)
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));
		else if (e.getType() == ConnectionEvent.DISCONNECTED)
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));
		else if (e.getType() == ConnectionEvent.OPENED)
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));
		
	}

	private void logTransportEvent(TransportEvent e) {
		logAddresses (e.getInvalidAddresses(), StringDecoder.decode(""));
		logAddresses (e.getValidSentAddresses(), StringDecoder.decode(""));
		logAddresses (e.getValidUnsentAddresses(), StringDecoder.decode(""));
	}
	
	/**
	 * The text is placed between two fixed strings before logging.
	 */
	public void logText (String text, String label) {
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(text).append(StringDecoder.decode("")).toString());
	}
	

	public void messagePartiallyDelivered(TransportEvent e) {
		logTransportEvent(e);
	}

	public void opened(ConnectionEvent e) {
		logConnectionEvent(e);
		
	}

	/**
	 * A null array logs nothing, but an empty array still logs the label followed by a space and
	 * an empty list.
	 */
	private void logAddresses(Address [] addresses, String label) {
		if (addresses == null)
			return;

		StringBuffer sb = new StringBuffer ();
		// Because j is set to the new i after each increment, j is 0 only on the first pass. With
		// addresses a, b and c this builds a, then separator plus b, then separator plus c, so
		// separators fall only between entries.
		for (int i=0, j=0; i<addresses.length; i++, j=i) {
			if (j == 0) 
				sb.append(addresses[i].toString());
			else
				sb.append(StringDecoder.decode("")).append(addresses[i].toString());
		}
		// String.valueOf turns a null label into the text null instead of throwing.
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(String.valueOf(label)).append(" ").append(sb.toString()).toString());
	}

	public void messageDelivered(TransportEvent e) {
		logTransportEvent(e);
	}

	public void messageNotDelivered(TransportEvent e) {
		logTransportEvent(e);
	}

	public void disconnected(ConnectionEvent e) {
		logConnectionEvent(e);
	}

}
