/*
 * Callback that receives log messages with an integer severity and thread ID.
 */
package com.velronia.commons.callback;

public interface LogEventListener {
	void onLogEvent(int sev, String message, int threadID);
}
