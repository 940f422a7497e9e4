/*
 * Two-method callback for reporting informational and error text messages.
 */
package com.velronia.dns;

public interface LogSink {
	void writeInfo(String msg);
	void writeError(String msg);
}
