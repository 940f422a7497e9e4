/*
 * A one-method contract that takes an envelope sender, recipient, raw mail and headers, and
 * returns a boolean.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public interface MailDeliveryHandler {

	public boolean deliver( String envSender, String recipient, String rawMail, String headers, String proxyName, boolean blessed) throws VelroniaException;
}
