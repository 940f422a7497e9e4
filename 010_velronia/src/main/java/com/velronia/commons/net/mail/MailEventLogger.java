/*
 * Logs JavaMail transport and connection events at level 10000. Each listener callback forwards to
 * one of two private helpers: one picks a fixed text by connection event type, and the other logs
 * the invalid, sent and unsent address groups of a transport event. The class keeps no state, so
 * one instance can be registered as both listener kinds.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class MailEventLogger implements TransportListener, ConnectionListener {

	public void messagePartiallyDelivered(TransportEvent ev) {
		logTransportEvent(ev);
	}

	public void disconnected(ConnectionEvent ev) {
		logConnectionEvent(ev);
	}

	private void logConnectionEvent(ConnectionEvent ev) {
		// Each of the three types compared here gets its own fixed log line; any other type writes
		// nothing.
		if (ev.getType() == ConnectionEvent.CLOSED) {
			LoggingFW.log(10000, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		} else if (ev.getType() == ConnectionEvent.DISCONNECTED) {
			LoggingFW.log(10000, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		} else if (ev.getType() == ConnectionEvent.OPENED) {
			LoggingFW.log(10000, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		}
	}

	public void messageNotDelivered(TransportEvent ev) {
		logTransportEvent(ev);
	}

	private void logTransportEvent(TransportEvent ev) {
		logAddresses(ev.getInvalidAddresses(), unnamed.StringDecoder.decode(""));
		logAddresses(ev.getValidSentAddresses(), unnamed.StringDecoder.decode(""));
		logAddresses(ev.getValidUnsentAddresses(), unnamed.StringDecoder.decode(""));
	}

	private void logAddresses(Address[] addrs, String text) {
		// A null group is skipped entirely, so only groups that are present produce a log line.
		if (addrs != null) {

			StringBuffer buf = new StringBuffer();
			for (int j = 0; j < addrs.length; j++) {
				// The first address is written alone and every later one is preceded by the
				// separator text, so two addresses get exactly one separator between them.
				if (j == 0)
					buf.append(addrs[j].toString());
				else
					buf.append(unnamed.StringDecoder.decode("")).append(addrs[j].toString());
			}

			LoggingFW.log(10000, unnamed.StringDecoder.decode(""), text + " " +
					buf.toString());
		}
	}

	public void logMessage(String remark, String message) {

		LoggingFW.log(10000, unnamed.StringDecoder.decode(""),
				unnamed.StringDecoder.decode("") +
				remark +
				unnamed.StringDecoder.decode(""));

	}

	public void messageDelivered(TransportEvent ev) {
		logTransportEvent(ev);
	}

	public void opened(ConnectionEvent ev) {
		logConnectionEvent(ev);
	}

	public void closed(ConnectionEvent ev) {
		logConnectionEvent(ev);
	}
}
