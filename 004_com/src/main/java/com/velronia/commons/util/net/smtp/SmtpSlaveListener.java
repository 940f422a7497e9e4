/*
 * Callback for slave events about a MailMessage2, with a plain form that carries the sender
 * address and a flagged form that adds expiry and flag booleans.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.net.mail.MailMessage2;

public interface SmtpSlaveListener {
	
	final public String SLAVE_PREFIX = "slave:";

	public void onSlaveEvent (String requestedServer, MailMessage2 messageSending, String fromAddress, String mailServer, String domain);

	public void onSlaveEventFlagged (String requestedServer, MailMessage2 messageSending, String mailServer, String domain, boolean isExpired, boolean isFlagged);
}
