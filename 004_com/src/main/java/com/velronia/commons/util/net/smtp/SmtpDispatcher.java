/*
 * Routes SMTP results to the single SmtpResultListener held by the shared instance. setHandler
 * replaces any earlier listener, and with no listener, or after setHandler(null), both dispatch
 * methods do nothing.
 */
package com.velronia.commons.util.net.smtp;

public class SmtpDispatcher
{
	private SmtpResultListener listener;
	private static SmtpDispatcher instance = null;

	private SmtpDispatcher()
	{
	}

	public void dispatch(String id, String pathID, String recipientAddr, SmtpResult reply)
	{
		if (listener != null)
		{
			listener.onResult(id, pathID, recipientAddr, reply);
		}
	}

	public void dispatchFlagged(String id, String pathID, String recipientAddr, boolean isTLS, SmtpResult result)
	{
		if (listener != null)
		{
			listener.onResultFlagged(id, pathID, recipientAddr, isTLS, result);
		}
	}

	public void setHandler(SmtpResultListener l)
	{
		listener = l;
	}

	public static SmtpDispatcher getInstance()
	{
		if (instance == null)
		{
			instance = new SmtpDispatcher();
		}
		return instance;
	}
}
