package com.velronia.commons.util.logging;

/**
 * A line logger such as DailyLogger.
 */
public interface VelroniaLogger {

	void log(String message);
}
