package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Marks the end of an outbound SMTP session in the conversation log.
 */
final class SmtpSessionTracker {

	private SmtpSessionTracker() {
	}

	static void endSession() {
		if (LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION")) {
			LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "--- end of session ---");
		}
	}
}
