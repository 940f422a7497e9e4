/*
 * Extends the pattern output with the PerformanceInfo's own format when the message is one, or
 * with the event's toString otherwise, and ends each with a line separator.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

public class PerformanceLayout extends PatternLayout {

	/**
	 * Read once, when the class loads.
	 */
	private static final String lineSeparator = System.getProperty(StringDecoder.toString(""));

	public PerformanceLayout() {
		super(StringDecoder.toString("")); 
	}


	public String format(LoggingEvent event) {
		String event1 = super.format(event);
		if (event.getMessage() instanceof PerformanceInfo) {
			PerformanceInfo info = (PerformanceInfo) event.getMessage();
			return new StringBuilder(String.valueOf(event1)).append(StringDecoder.toString("")).append(info.format()).append(lineSeparator).toString(); //$NON-NLS-1$
		}

		return new StringBuilder(String.valueOf(event1)).append(event.toString()).append(lineSeparator).toString();
	}
}
