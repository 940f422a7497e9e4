package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

/**
 * An interface specifying a Mail User Agent (MUA) - an email application.
 */
public interface MailUserAgent {
	
	/**
	 * Sends a message to the specified address with the given subject and the
	 * body;
	 * @param toAddress A string with email address of the addressee of this
	 * 		email message
	 * @param subject A string to be used as the subject of the email message
	 * @param body A string containing the body of the message
	 * @param fromAddress A string containing the email address of the sender
	 * @param replyToAddress A string with email address of the person to whom replies
	 * 		should be addressed.
	 * @param htmlMessage A boolean indicating whether the <code>body</code> contains
	 * 		a HTML message
	 * @return <code>true</code> if the message was sent successfully, <code>false</code> otherwise
	 * @throws VelroniaException
	 */
	boolean sendMessage(String toAddress, String subject,
			String body, String fromAddress, String replyToAddress,
			boolean htmlMessage) throws VelroniaException;

}
