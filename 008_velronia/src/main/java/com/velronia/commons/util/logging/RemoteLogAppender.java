package com.velronia.commons.util.logging;

import com.velronia.commons.util.TGlob;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class RemoteLogAppender extends AppenderSkeleton
	{
	private RemoteViewer remoteViewer;

	//=============================================================
	/**
	* Constructor
	*
	* @param viewer  Object, on which messages from this appender
	* shall be updated
	*/
	public RemoteLogAppender (RemoteViewer viewer)
		{
		super ();
		remoteViewer = viewer;
		}		

	/**
	 * Any exception while building or sending the message is swallowed, so a failing viewer never
	 * breaks the logging call. A null message throws at toString, so that event is silently
	 * dropped.
	 */
	protected void append (LoggingEvent event) 
		{
		try
			{
			// Message is sent as "LEVEL: date - message"
			remoteViewer.receiveLogMessage (event.getLevel ().toString ()+ ": " + TGlob.formatDate (LoggingEvent.getStartTime ()) + " - " + event.getMessage ().toString (), event.getLoggerName (), event.getLevel ().toInt ());
			}
		catch (Exception ex)	{}
		}
	//=============================================================
	/**
	* Function is part of the interface that this class implements
	*
	* @return Boolean, whenver the appender need to be laid out correctly. In this 
	* case, the called return false indicating that the appender need not worry about
	* the layout
	*/
	public boolean requiresLayout ()
		{
		// No layout is needed because append builds the message text itself.
		return (false);
		}
		
	//=============================================================
	/**
	* Function is part of the interface that this class implements. There is
	* nothing to close here
	*/
	public void close ()
		{
		// Intentionally left blank
		}
		
	}
