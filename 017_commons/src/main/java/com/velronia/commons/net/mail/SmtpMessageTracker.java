package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

public class SmtpMessageTracker {

	/**
	 * Created on the first getInstance call. The private constructor makes getInstance the only
	 * way to obtain one.
	 */
	private static SmtpMessageTracker singleton = null;

	/**
	 * A tracking value has the form smTrack=HEADER_RCPT-FROM, with @ in RCPT written as a
	 * backtick. For example, c1, a@b and s@d give "smTrack=c1_a`b-s@d". handleTracking splits it
	 * on the first "_" and the first "-".
	 */
	private static final String TRACKER_START_STRING = "smTrack=";
	private static final String TRACKER_DELIMITER = "_";

	private List<SmtpMessageTrackingListner> trackingListeners = new ArrayList<>(10);

	private String trackingDomain;

	private SmtpMessageTracker() {
		super();
	}

	public static SmtpMessageTracker getInstance() {
		if (singleton == null) {
			singleton = new SmtpMessageTracker();
		}
		return singleton;
	}

	public void addListener(SmtpMessageTrackingListner aListener) {
		trackingListeners.add(aListener);
		LoggingFW.log(10000, this, "Adding campaign manager listener. ");

	}

	/**
	 * Given the provided information sends back an updated envelope. The updated envelope will have the "track" information in it,
	 * assuming the gateway has the 'X-SM_TRACK_RETURN' header.
	 * 
	 * @param headerValue
	 * @param originalFrom
	 * @param recipient
	 * @return
	 */
	public String generateTrackingValue(String headerValue, String originalFrom, String recipient) {

		// headerValue must not be null. A dash in it would be found first by handleTracking's
		// split. This is only logged, and the value is still used.
		if (headerValue.indexOf('-') >= 0 || headerValue.indexOf('@') >= 0) {
			LoggingFW.log(40000, this, "X-SM_TRACK_RETURN header cannot have a dash or @ symbol. ", new Throwable());
		}
		// A null or blank sender is returned as it is, with no tracking prefix.
		if (originalFrom == null || originalFrom.trim().length() == 0) {
			return originalFrom;
		}
		originalFrom = modifyEnvelopeFromIfNeccessary(originalFrom);

		if (recipient == null) {
			recipient = "";
		}
		// handleTracking turns the backtick back into @.
		recipient = recipient.replace('@', '`');

		StringBuilder b = new StringBuilder();
		b.append(TRACKER_START_STRING).append(headerValue).append(TRACKER_DELIMITER).append(recipient).append("-")
				.append(originalFrom);

		return b.toString();

	}

	/**
	 * If the calling component has provided a campaign tracking domain, then replaces the domain of the user's envelope with that
	 * tracking domain
	 * 
	 * @param originalFrom
	 * @return
	 */
	public String modifyEnvelopeFromIfNeccessary(String originalFrom) {

		try {
			if (trackingDomain == null || trackingDomain.isEmpty()) {
				return originalFrom;
			}

			// With no @ there is no domain to replace. For example, "s@d" with tracking domain "t"
			// gives "s@t".
			int atPos = originalFrom.indexOf('@');
			if (atPos == -1) {
				return originalFrom;
			}
			String modifiedValue = originalFrom.substring(0, atPos + 1) + trackingDomain;
			return modifiedValue;

		} catch (Throwable t) {
			LoggingFW.log(30000, this, "Unable to modify envelope for SmtpMessageTracker. " + t.getMessage());
		}
		return originalFrom;

	}

	/**
	 * Returns true if tracking was performed (or more accurately was performed by one or more listener), otherwise returns false
	 * 
	 * @param recipients
	 * @param rawBytes
	 * @param envelopeFrom
	 * @return
	 */
	public boolean handleTracking(List<String> recipients, byte[] rawBytes, String envelopeFrom) {

		if (recipients == null || recipients.size() == 0) {
			return false;
		}

		// Subject is parsed once and shared by every recipient.
		EmailBodyBytes ebb = new EmailBodyBytes(rawBytes);
		String theHeader = ebb.getMessageHeader();
		String subject = EmailBodyBytes.getOneHeaderValue(theHeader, "Subject");

		boolean finalResult = false;

		// Every recipient is processed, even after one succeeds. The result is true if any
		// succeeded.
		for (int i = 0; i < recipients.size(); i++) {
			boolean newResult = handleTracking(recipients.get(i), rawBytes, envelopeFrom, subject);
			if (newResult) {
				finalResult = true;
			}
		}

		return finalResult;

	}

	/**
	 * Returns true if tracking was performed (or more accurately was performed by one or more listener), otherwise returns false
	 * 
	 * @param incomingEmailAddress
	 * @param rawBytes
	 * @param envelopeFrom
	 * @return
	 */
	public boolean handleTracking(String incomingEmailAddress, byte[] rawBytes, String envelopeFrom, String subject) {

		// The prefix match ignores case.
		if (incomingEmailAddress == null
				|| !incomingEmailAddress.toLowerCase().startsWith(TRACKER_START_STRING.toLowerCase())) {
			return false;
		}

		int firstDash = incomingEmailAddress.indexOf('-');
		int firstExclaimation = incomingEmailAddress.indexOf(TRACKER_DELIMITER);

		// Both delimiters must lie after the prefix. An absent delimiter (-1) also fails here.
		if (firstDash < TRACKER_START_STRING.length()) {
			return false;
		}
		if (firstExclaimation < TRACKER_START_STRING.length()) {
			return false;
		}

		String headerValue = incomingEmailAddress.substring(TRACKER_START_STRING.length(), firstExclaimation);
		String originalFrom = incomingEmailAddress.substring(firstDash + 1);
		String originalRecipient = incomingEmailAddress.substring(firstExclaimation + 1, firstDash);
		originalRecipient = originalRecipient.replace('`', '@');

		boolean finalResult = false;

		// Every listener is called. An exception from one is logged and the remaining listeners
		// still run.
		for (int i = 0; i < trackingListeners.size(); i++) {

			try {
				boolean tAns = trackingListeners.get(i).handleTrackedMessage(headerValue, originalFrom, envelopeFrom,
						originalRecipient, subject);
				if (tAns) {
					finalResult = true;
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

		}

		return finalResult;

	}

	public void setTrackingDomain(String trackingDomain) {
		this.trackingDomain = trackingDomain;
	}

	public String getTrackingDomain() {
		return trackingDomain;
	}
}
