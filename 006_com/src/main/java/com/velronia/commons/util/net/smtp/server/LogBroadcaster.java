package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

/**
 * All log messages generated are broadcasted to all the listeners registered with this class. Each message has a time stamp prepended to it.
 *
 */
public class LogBroadcaster {
	private List<LogListener> listeners = new ArrayList<LogListener>(10);
	private static LogBroadcaster instance = null;

	/**
	 * Registers a listener that receives every broadcast message.
	 *
	 * @param handler
	 */
	public void addListener(LogListener handler) {
		listeners.add(handler);
	}

	/**
	 * Sends the message, prefixed with a time stamp, to the log handler of every registered listener.
	 *
	 * @param message
	 */
	public void broadcastLog(String message) {
		message = new StringBuilder(timestamp()).append(unnamed.I.d("")).append(message).toString();

		try {
			for (int i = 0; i < listeners.size(); i++) {
				LogListener cle = listeners.get(i);
				cle.onLog(message);
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Sends the message, prefixed with a time stamp, to the debug handler of every registered listener.
	 *
	 * @param message
	 */
	public void broadcastDebug(String message) {
		message = new StringBuilder(timestamp()).append(unnamed.I.d("")).append(message).toString();

		try {
			for (int i = 0; i < listeners.size(); i++) {
				LogListener cle = listeners.get(i);
				cle.onDebug(message);
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static LogBroadcaster getInstance() {
		if (instance == null) {
			instance = new LogBroadcaster();
		}
		return instance;
	}

	// A system property selects raw milliseconds instead of the formatted time
	private String timestamp() {
		if (System.getProperty(unnamed.I.d(""), "").equalsIgnoreCase(unnamed.I.d(""))) {
			return "" + System.currentTimeMillis();
		} else {
			return FileUtils.formatTime(System.currentTimeMillis());
		}

	}
}
