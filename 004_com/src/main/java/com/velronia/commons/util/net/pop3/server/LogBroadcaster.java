/*
 * Fans out timestamped text to registered OutputSink listeners. getInstance lazily creates one
 * shared broadcaster, though the public constructor also allows separate ones; sinks are written
 * in the order they were added.
 */
package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.imap.server.OutputSink;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class LogBroadcaster
{

	private List<OutputSink> listeners;
	private static LogBroadcaster instance = null;

	public LogBroadcaster()
	{
		listeners = new ArrayList<OutputSink>(10);
	}

	public static LogBroadcaster getInstance()
	{
		if (instance == null)
		{
			instance = new LogBroadcaster();
		}
		return instance;
	}

	public void addListener(OutputSink sink)
	{
		listeners.add(sink);
	}

	public void broadcastMessage(String message)
	{
		// Prefixes the current time and a separator. An exception from any sink ends the loop, so
		// later sinks miss this message, and it is logged at level 40000.
		message = new StringBuilder(TGlob.formatDate(System.currentTimeMillis())).append(StringDecoder.decode("")).append(message).toString();
		try
		{
			int i = 0;
			while (i < listeners.size())
			{
				((OutputSink)listeners.get(i++)).write(message);
			}
		}
		catch (java.lang.Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public void broadcastLogEntry(String message)
	{
		// Same as broadcastMessage, but calls writeLine on each sink.
		message = new StringBuilder(TGlob.formatDate(System.currentTimeMillis())).append(StringDecoder.decode("")).append(message).toString();
		try
		{
			int i = 0;
			while (i < listeners.size())
			{
				((OutputSink)listeners.get(i++)).writeLine(message);
			}
		}
		catch (java.lang.Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
}
