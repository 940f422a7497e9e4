/*
 * Logs JavaMail connection and transport events by implementing both listener interfaces, and
 * keeps no state of its own. Each connection callback goes to logConnectionEvent, which writes one
 * fixed line for an open, a disconnect or a close. Each transport callback goes to
 * logTransportEvent, which writes up to three lines, one each for invalid, valid sent and valid
 * unsent addresses, each tagged with the message subject.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class MailTransportListener implements TransportListener, ConnectionListener {
	public void disconnected(ConnectionEvent e) {
		logConnectionEvent( e );
	}
	
	public void messageDelivered(TransportEvent e) {
		logTransportEvent( e );
	}
	
	/**
	 * Joins the addresses with a decoded separator placed before every address but the first, and
	 * writes them in one entry together with the prefix and the subject. Returns false and logs
	 * nothing when the array is null, while an empty array still logs a line with an empty list.
	 */
	private boolean logAddresses( Address[] addresses, String prefix, String subject ) {
		if( addresses != null) {
			StringBuffer buffer = new StringBuffer();
			for( int i = 0; i < addresses.length; i++ ) {
				if( i == 0 ) {
					buffer.append( addresses[i].toString() );
				}
				else {
					buffer.append(unnamed.StringDecoder.decode("")).append( addresses[i].toString() );
				}
			}

			LoggingFW.log(
					10000,
					unnamed.StringDecoder.decode(""),
					new StringBuilder(String.valueOf( prefix)).append(" ").append( buffer.toString() ).append(unnamed.StringDecoder.decode("")).append( subject).append(unnamed.StringDecoder.decode("")).toString());
			return true;
		}
		else {
			return false;
		}
	}

	public void logMessage( String subject, String msg) {
			LoggingFW.log(
					10000,
					unnamed.StringDecoder.decode(""),
					new StringBuilder(unnamed.StringDecoder.decode("")).append(subject).append(unnamed.StringDecoder.decode("")).toString());
			
	}
	
	private void logTransportEvent(TransportEvent e ) {
		String subject = null;
		// Reading the subject can throw, for instance a MessagingException from getSubject or a
		// failure on a null message; any Throwable becomes a text holding its message, so the
		// addresses are still logged.
		try {
			subject = e.getMessage().getSubject();
		}
		catch( Throwable t ) {
			subject = new StringBuilder(unnamed.StringDecoder.decode("")).append(t.getMessage()).toString();
		}
		// logAddresses skips a null group, so an event logs only the groups that are filled in.
		logAddresses( e.getInvalidAddresses(), unnamed.StringDecoder.decode(""), subject);
		logAddresses( e.getValidSentAddresses(), unnamed.StringDecoder.decode(""), subject);
		logAddresses( e.getValidUnsentAddresses(), unnamed.StringDecoder.decode(""), subject);	
	}
	
	private void logConnectionEvent(ConnectionEvent e ) {
		// Any type other than CLOSED, DISCONNECTED and OPENED is ignored.
		if(e.getType() == ConnectionEvent.CLOSED) {
			LoggingFW.log(
					10000,
					unnamed.StringDecoder.decode(""),
					unnamed.StringDecoder.decode(""));
		}
		else if(e.getType() == ConnectionEvent.DISCONNECTED) {
			LoggingFW.log(
					10000,
					unnamed.StringDecoder.decode(""),
					unnamed.StringDecoder.decode(""));
		}
		else if(e.getType() == ConnectionEvent.OPENED) {
			LoggingFW.log(
					10000,
					unnamed.StringDecoder.decode(""),
					unnamed.StringDecoder.decode(""));
			
		}
	}
	public void opened(ConnectionEvent e) {
		logConnectionEvent( e );
	}

	public void messagePartiallyDelivered(TransportEvent e) {
		logTransportEvent( e );
	}

	public void messageNotDelivered(TransportEvent e) {
		logTransportEvent( e );
	}

	public void closed(ConnectionEvent e) {
		logConnectionEvent( e );
	}

	
}
