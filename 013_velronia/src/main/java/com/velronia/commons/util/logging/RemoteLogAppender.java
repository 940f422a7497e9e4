package com.velronia.commons.util.logging;

import com.velronia.commons.util.TimeFormatter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A Log4J appender for the RemoteLoggingServer. Implements the necessary method and delegates
 * the tasks to the interface that can be called to carry on with the actual task.
 * 
 */
public class RemoteLogAppender extends AppenderSkeleton {

	/** Remote viewer **/
	private RemoteViewer viewer;

	/**
	 * Constructor
	 * @param viewer RemoteViewer
	 */
	public RemoteLogAppender( RemoteViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Appends the message
	 * @param logEvent LoggingEvent
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	protected void append( LoggingEvent logEvent) {
		
		try {
		// getStartTime is the static start time log4j holds, the same for every event. Any
		// exception, such as a null message, is swallowed so the logging call goes on.
		this.viewer.receiveLogMessage( 
				logEvent.getLevel().toString() + ": " +				
				TimeFormatter.format(LoggingEvent.getStartTime())
				+ " - " +
				logEvent.getMessage().toString() , logEvent.getLoggerName(), logEvent.getLevel().toInt() );		
		} catch ( Exception e) {
		}
	}

	/**
	 * Layout
	 * @return boolean
	 */
	public boolean requiresLayout() {
		// No layout is needed because append builds the message text itself.
		return false;
	}

	/**
	 * Close
	 */
	public void close() {
		// does nothing in this case
	}
}
