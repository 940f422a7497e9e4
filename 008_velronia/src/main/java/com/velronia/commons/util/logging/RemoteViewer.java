package com.velronia.commons.util.logging;

/**
 * A window that shows log messages handed to it by RemoteLogAppender.
 */
public interface RemoteViewer {
	public void receiveLogMessage(String msg, String className, int severity);
}
