/*
 * Logs how a JavaMail SMTP connection opens and closes and what happened to each sent message, all
 * under the "SMTP_TRANSPORT" category. Every connection callback goes to one handleEvent overload,
 * which writes a fixed label for the event type. Every transport callback goes to the other
 * overload, which writes the message subject with its invalid, sent and unsent recipients. The
 * class holds no fields, so each log line depends only on the event passed in.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class MailEventCatcher implements TransportListener, ConnectionListener {

	public void closed(ConnectionEvent aEvent) {
		handleEvent(aEvent);
	}

	public void disconnected(ConnectionEvent aEvent) {
		handleEvent(aEvent);
	}
	
	/**
	 * Connection event types other than CLOSED, DISCONNECTED and OPENED produce no log line.
	 */
	private void handleEvent(ConnectionEvent aConnEvent) {
		
		if (aConnEvent.getType() == ConnectionEvent.CLOSED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[CLOSED        ]");
		} else if (aConnEvent.getType() == ConnectionEvent.DISCONNECTED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[DISCONNECTED  ]");
		} else if (aConnEvent.getType() == ConnectionEvent.OPENED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[OPENED        ]");
		}
	}
	
	/**
	 * Reading the subject can throw, for example when the event carries no message. The failure
	 * text then stands in for the subject, so the three recipient lines are still written.
	 */
	private void handleEvent(TransportEvent aEvent) {
		
		String subject;
		try {
			subject = aEvent.getMessage().getSubject();
		} catch (Throwable t) {
			subject = "Subject not available due to " + t.getMessage();
		}
		
		log(aEvent.getInvalidAddresses(), "[INVALID EMAIL ]", subject);
		log(aEvent.getValidSentAddresses(), "[MESSAGE SENT  ]", subject);
		log(aEvent.getValidUnsentAddresses(), "[MESSAGE UNSENT]", subject);
	}

	/**
	 * Joins the addresses with ", " (two addresses give "a@x, b@y") and writes them as one line. A
	 * null array writes nothing and returns false; an empty array still writes the label with an
	 * empty list.
	 */
	private boolean log(Address[] aAddresses, String aLabel, String aSubject) {
		boolean any = false;
		
		if (aAddresses != null) {
			any = true;
			
			StringBuffer buffer = new StringBuffer();
			for (int cnt = 0; cnt < aAddresses.length; cnt++) {
				if (cnt == 0) {
					buffer.append(aAddresses[cnt].toString());
				} else {
					buffer.append(", ").append(aAddresses[cnt].toString());
				}
				
			} // EOF For each address
			
			LoggingFW.log(10000, "SMTP_TRANSPORT", aLabel + " " + buffer.toString() + 
					" [" + aSubject + "]");
			
		}
		
		return any;
	}
	
	/**
	 * Writes a separator line naming the host, marking where a new session's entries begin in the
	 * log.
	 */
	public void logNewSession(String aHost, String aUserId) {
		LoggingFW.log(10000, "SMTP_TRANSPORT", "----------- New session to " + aHost + " -----------");
	}
	public void messageDelivered(TransportEvent aEvent) {
		handleEvent(aEvent);
	}

	public void messageNotDelivered(TransportEvent aEvent) {
		handleEvent(aEvent);
	}

	public void messagePartiallyDelivered(TransportEvent aEvent) {
		handleEvent(aEvent);
	}

	public void opened(ConnectionEvent aEvent) {
		handleEvent(aEvent);
	}
}
