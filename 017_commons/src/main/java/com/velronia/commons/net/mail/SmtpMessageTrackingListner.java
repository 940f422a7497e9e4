/*
 * Receives the fields decoded from a tracking address; any true result makes SmtpMessageTracker
 * report tracking.
 */
package com.velronia.commons.net.mail;

public interface SmtpMessageTrackingListner {

	public boolean handleTrackedMessage(String headerValue, String originalFrom, String envelopeFrom, String originalRecipient,
			String subject);

}
