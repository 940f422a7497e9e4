package com.velronia.commons.util.logging;

/**
 * Receives the log lines RemoteLogAppender forwards.
 */
public interface RemoteViewer {

	void receiveLogMessage(String message, String loggerName, int level);
}
