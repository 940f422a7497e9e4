/*
 * Shared registry that passes inbound SMTP events, with the message and its sender host and IP, to
 * SmtpSlaveListener objects in registration order. The two notify methods differ only in the
 * callback used: one passes the sender address, the other two boolean flags.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Notifies registered listeners of events. All listeners must call {@link #addListener(SmtpSlaveListener)} first before they
 * can
 * start receiving notifications.
 */
public class SmtpNotifier
{

	private List<SmtpSlaveListener> listeners = new ArrayList<SmtpSlaveListener>();
	private static SmtpNotifier instance = null;

	private SmtpNotifier()
	{
	}

	public void addListener(SmtpSlaveListener list)
	{
		listeners.add(list);
	}

	public boolean removeListener(SmtpSlaveListener list)
	{
		// Removes the first matching occurrence and reports whether one was found; a listener
		// added twice stays registered once.
		return listeners.remove(list);
	}

	public void notifyListeners(String eventType, MailMessage2 mailMessage2, String fromHost, String fromIP, String fromAddr)
	{
		Iterator<SmtpSlaveListener> iter = listeners.iterator();
		while (iter.hasNext())
		{
			SmtpSlaveListener slave = (SmtpSlaveListener)iter.next();
			// The try sits inside the loop, so a failing listener is logged at level 40000 and the
			// remaining listeners still receive the event.
			try
			{
				slave.onSlaveEvent(eventType, mailMessage2, fromHost, fromIP, fromAddr);
			}
			catch (java.lang.Throwable e)
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	}

	public void notifyListenersFull(String eventType, MailMessage2 mailMessage2, String fromHost, String fromIP, boolean eventFlag,
																	boolean hasPromotedMessageChanged)
	{
		Iterator<SmtpSlaveListener> iter = listeners.iterator();
		while (iter.hasNext())
		{
			SmtpSlaveListener slave = (SmtpSlaveListener)iter.next();
			try
			{
				// Each listener is isolated here in the same way as in notifyListeners.
				slave.onSlaveEventFlagged(eventType, mailMessage2, fromHost, fromIP, eventFlag, hasPromotedMessageChanged);
			}
			catch (java.lang.Throwable e)
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	}
	public static SmtpNotifier getInstance()
	{
		if (instance == null)
		{
			instance = new SmtpNotifier();
		}
		return instance;
	}
}
