package com.velronia.commons.util.logging;

/**
 * A logger that writes one message a call (DailyLogger writes a file a day).
 */
public interface VelroniaLogger {
	public void log(String message);
}
