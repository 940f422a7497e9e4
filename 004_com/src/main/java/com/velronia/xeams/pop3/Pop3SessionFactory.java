package com.velronia.xeams.pop3;

import com.velronia.commons.util.net.pop3.server.Mailbox;
import com.velronia.commons.util.net.pop3.server.MailboxProvider;

public class Pop3SessionFactory implements MailboxProvider
{
	@Override
	public Mailbox createMailbox()
	{
		return new Pop3Session();
	}
}
