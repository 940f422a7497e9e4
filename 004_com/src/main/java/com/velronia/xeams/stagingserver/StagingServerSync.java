package com.velronia.xeams.stagingserver;

import java.util.List;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.MailMessage;

/**
 * Keeps the staging server's record of a message in step with the rules engine: when the engine expands a mailing list
 * among the recipients of a message, the expansion (the list's address, the message and the recipients it went to) is
 * written to the staging server's log.
 */
public class StagingServerSync {

	private static final String LOG_SOURCE = "com.velronia.xeams.stagingserver.StagingServerSync";

	private StagingServerSync() {
	}

	/**
	 * @param recipients    the recipients of the message after the expansion
	 * @param messageId     the message's ID
	 * @param message       the message
	 * @param listRecipient the list's address that was expanded
	 */
	public static void recordListExpansion(List<String> recipients, String messageId, MailMessage message, String listRecipient) {
		LoggingFW.log(20000, LOG_SOURCE, "List " + listRecipient + " expanded for message " + messageId + " from "
				+ message.getEnvelopeSender() + " to " + (recipients == null ? 0 : recipients.size()) + " recipients: " + recipients);
	}
}
