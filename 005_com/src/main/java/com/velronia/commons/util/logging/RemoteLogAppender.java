/*
 * Sends each log4j event to the RemoteViewer given at construction as one line built from the
 * level, a formatted time and the message, together with the logger name and the level's int
 * value.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.CommonUtil;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

public class RemoteLogAppender extends AppenderSkeleton {
	private RemoteViewer remoteViewer;
	public RemoteLogAppender(RemoteViewer remoteViewer) {
		this.remoteViewer = remoteViewer;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	protected void append(LoggingEvent event) {		
		// Any Exception while building or sending, for example from a null message, is ignored and
		// does not reach the caller.
		try {
			remoteViewer.receiveLogMessage(new StringBuilder(String.valueOf(event.getLevel().toString())).append(StringDecoder.toString("")).append(CommonUtil.formatTime(LoggingEvent.getStartTime())).append(StringDecoder.toString("")).append(event.getMessage().toString()).toString(), event.getLoggerName(), event.getLevel().toInt()); //$NON-NLS-1$
		} catch(Exception ex) {
		}

	}


}
