/*
 * Factory for Mailbox objects; FileMailbox implements it by returning a new FileMailbox.
 */
package com.velronia.commons.util.net.pop3.server;

public interface MailboxProvider
{

	Mailbox createMailbox();
}
