/*
 * Logs JavaMail connection and delivery events at level 10000 under the "SMTP_TRANSPORT" tag. One
 * instance is registered on a transport as both a connection listener and a transport listener.
 * Connection callbacks log a fixed status tag, and delivery callbacks log the message subject with
 * each group of addresses. logNewSession is static and is called before sending, so it writes a
 * separator line for each session.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Use this class to log SMTP specific events.
 */
public final class SmtpEventLogger implements ConnectionListener, TransportListener {

	@Override
	public final void closed(ConnectionEvent event) {
		logConnectionEvent(event);
	}

	@Override
	public final void disconnected(ConnectionEvent event) {
		logConnectionEvent(event);
	}

	/**
	 * Each tag is padded to the same width so log columns line up; any other event type logs
	 * nothing.
	 */
	private static void logConnectionEvent(ConnectionEvent ev) {

		if (ev.getType() == ConnectionEvent.CLOSED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[CLOSED        ]");
		} else if (ev.getType() == ConnectionEvent.DISCONNECTED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[DISCONNECTED  ]");
		} else if (ev.getType() == ConnectionEvent.OPENED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[OPENED        ]");
		}
	}

	private void logTransportEvent(TransportEvent ev) {

		String subj;

		// Throwable is caught so that failing to read the subject does not stop the address lines
		// from being logged; the failure text is used as the subject instead.
		try {
			subj = ev.getMessage().getSubject();
		} catch (Throwable t) {
			subj = "Subject not available due to " + t.getMessage();
		}
		
		// Each of the three address groups gets its own line, and null groups are skipped.
		logAddresses(ev.getInvalidAddresses(), "[INVALID EMAIL ]", subj);
		logAddresses(ev.getValidSentAddresses(), "[MESSAGE SENT  ]", subj);
		logAddresses(ev.getValidUnsentAddresses(), "[MESSAGE UNSENT]", subj);
	}

	/**
	 * Returns false only when the array is null; an empty array still logs the action with an
	 * empty list. Two addresses a and b give "a, b".
	 */
	private static boolean logAddresses(Address[] addresses, String action, String subj) {

		if (addresses != null) {
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < addresses.length; i++) {
				if (i == 0) {
					buff.append(addresses[i].toString());
				} else {
					buff.append(", " + addresses[i].toString());
				}
			}
			LoggingFW.log(10000, "SMTP_TRANSPORT", action + " " + buff.toString() + " [" + subj + "]");
			return true;
		}

		return false;
	}

	public static void logNewSession(String host) {
		LoggingFW.log(10000, "SMTP_TRANSPORT", "----------- New session to " + host + " -----------");
	}

	@Override
	public final void messageDelivered(TransportEvent event) {
		logTransportEvent(event);
	}

	@Override
	public final void messageNotDelivered(TransportEvent event) {
		logTransportEvent(event);
	}

	@Override
	public final void messagePartiallyDelivered(TransportEvent event) {
		logTransportEvent(event);
	}

	@Override
	public final void opened(ConnectionEvent event) {
		logConnectionEvent(event);
	}

}
