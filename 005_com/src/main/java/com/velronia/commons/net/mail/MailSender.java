/*
 * Sending contract: one call per message, reporting the outcome as a boolean or a
 * VelroniaException.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public interface MailSender {
	boolean send (String recipients,
			String field,
			String message,
			String from,
			String subject,
			boolean messageMayHaveAlreadyBeenEncodedFlag) throws VelroniaException;
}
