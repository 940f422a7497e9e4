package com.velronia.mail.convert;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

/**
 * Summary: Transport listener for logging
 */
public class SmtpTransportListener implements TransportListener, ConnectionListener {

	/* (non-Javadoc)
	 * @see javax.mail.event.ConnectionListener#closed(javax.mail.event.ConnectionEvent)
	 */
	public void closed(ConnectionEvent e) {
		logConnectionEvent(e);		
	}

	/**
	 * Logs the invalid, sent and unsent addresses of the event
	 * @param event
	 */
	private void logTransportEvent(TransportEvent event) {
		logAddresses(event.getInvalidAddresses(), StringDecoder.decode("")); //$NON-NLS-1$
		logAddresses(event.getValidSentAddresses(), StringDecoder.decode("")); //$NON-NLS-1$
		logAddresses(event.getValidUnsentAddresses(), StringDecoder.decode("")); //$NON-NLS-1$
	}

	/**
	 * Logs the type of the connection event
	 * @param e
	 */
	private void logConnectionEvent(ConnectionEvent e) {
		if (e.getType() == ConnectionEvent.CLOSED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT",  StringDecoder.decode(""));
		
			return;
		}
		if (e.getType() == ConnectionEvent.DISCONNECTED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT",  StringDecoder.decode(""));
			return;
		} 
		if (e.getType() == ConnectionEvent.OPENED) {
			LoggingFW.log(10000, "SMTP_TRANSPORT",  StringDecoder.decode(""));
			return;
		} 
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.TransportListener#messageNotDelivered(javax.mail.event.TransportEvent)
	 */
	public void messageNotDelivered(TransportEvent event) {		
		logTransportEvent(event);
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.TransportListener#messageDelivered(javax.mail.event.TransportEvent)
	 */
	public void messageDelivered(TransportEvent event) {
		logTransportEvent(event);		
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.ConnectionListener#opened(javax.mail.event.ConnectionEvent)
	 */
	public void opened(ConnectionEvent e) {
		logConnectionEvent(e);		
	}

	/**
	 * Logs the given addresses, prefixed with the given text
	 * @param addresses
	 * @param extra
	 */
	private void logAddresses(Address[] addresses, String extra) {
		if (null == addresses) { 
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < addresses.length; i++) {
			if (i == 0) {
				sb.append(addresses[i].toString());
			} else {
				sb.append(StringDecoder.decode("")).append(addresses[i].toString()); //$NON-NLS-1$
			}
		}
		LoggingFW.log(10000, "SMTP_TRANSPORT", extra + StringDecoder.decode("") +sb.toString());
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.TransportListener#messagePartiallyDelivered(javax.mail.event.TransportEvent)
	 */
	public void messagePartiallyDelivered(TransportEvent event) {
		logTransportEvent(event);
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.ConnectionListener#disconnected(javax.mail.event.ConnectionEvent)
	 */
	public void disconnected(ConnectionEvent e) {		
		logConnectionEvent(e);
	}

	/**
	 * Logs a message through this listener
	 *
	 * @param prefix
	 * @param message
	 */
	public void logMessage(String prefix, String message) {
		LoggingFW.log(10000, "SMTP_TRANSPORT",  StringDecoder.decode("") +  prefix + StringDecoder.decode(""));
	}

}
