/*
 * Writes JavaMail connection and delivery events to the SMTP_TRANSPORT log category. Each
 * ConnectionListener callback goes to logConnectionEvent, which picks a fixed label by event type.
 * Each TransportListener callback goes to logTransportEvent, which logs the event's invalid, sent
 * and unsent address groups. The static logSession marks the start of a new server session in the
 * same log.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Logs the actions of the transport
 */
public final class SmtpTransportLogger implements ConnectionListener, TransportListener {
		
		public final void closed(ConnectionEvent e) {
			logConnectionEvent (e);
		}

		public final void disconnected(ConnectionEvent e) {
			logConnectionEvent (e);
		}

		private static void logConnectionEvent (ConnectionEvent e) {
			// Event types other than CLOSED, DISCONNECTED and OPENED produce no log line.
			int type = e.getType();
			
			if (type == ConnectionEvent.CLOSED) {
				LoggingFW.log(10000, "SMTP_TRANSPORT", "[CLOSED        ]");
			}
			else if (type == ConnectionEvent.DISCONNECTED) {				
				LoggingFW.log(10000, "SMTP_TRANSPORT", "[DISCONNECTED  ]");
			}
			else if (type == ConnectionEvent.OPENED) {				
				LoggingFW.log(10000, "SMTP_TRANSPORT", "[OPENED        ]");
			}			
		}
		
		private void logTransportEvent (TransportEvent te) {			
			// All three groups are checked on every event, so one delivery result can yield up to
			// three log lines.
			logAddresses (te.getInvalidAddresses (), 	"[INVALID EMAIL ]");
			logAddresses (te.getValidSentAddresses (), "[MESSAGE SENT  ]");
			logAddresses (te.getValidUnsentAddresses (), "[MESSAGE UNSENT]");
		}

		private static void logAddresses (Address[] addrs, String label) {
			
			// A null group is skipped entirely, but an empty array still logs the label alone.
			// Addresses are joined with commas, so first and second give "[MESSAGE SENT  ] first,
			// second".
			if (addrs != null) {
				StringBuffer sb = new StringBuffer ();
				for (int i = 0; i < addrs.length; i++) {
					if (i == 0) {
						sb.append (addrs [i].toString ());
					}
					else {
						sb.append (", ").append (addrs [i].toString ());
					}							
				}
				LoggingFW.log(10000, "SMTP_TRANSPORT", label + " " + sb.toString ());
			}			
		}
		
		public static void logSession (String server) {
			LoggingFW.log(10000, "SMTP_TRANSPORT", "----------- New session to " + server + " -----------");			
		}
		
		public final void messageDelivered(TransportEvent te) {
			logTransportEvent (te);
		}

		public final void messageNotDelivered(TransportEvent te) {
			logTransportEvent (te);
		}

		public final void messagePartiallyDelivered(TransportEvent te) {
			logTransportEvent (te);
		}

		public final void opened(ConnectionEvent e) {
			logConnectionEvent (e);
		}
	}
