package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 
 * Layout that adds the performance information carried by a logging event
 * to the formatted line.
 *  
 */
public final class PerformanceLayout extends PatternLayout {

	/**
	 * Every formatted line ends with this separator, because the "%d" pattern has no line break of
	 * its own.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Uses a pattern that only prints the time stamp.
	 */
	public PerformanceLayout() {
		// Only the date is printed by the pattern; format() appends the message part.
		super("%d");
	}

	/**
	 * If the event is of type performance info then we do extra processing and add
	 * additional information to the standard pattern.
	 * 
	 */
	@Override
	public final String format(LoggingEvent event) {

		String s = super.format(event);
		// Only PerformanceInfo messages get the " - [PERFORMANCE] " tag and their log string.
		if ((event.getMessage()) instanceof PerformanceInfo) {
			PerformanceInfo r = (PerformanceInfo) event.getMessage();
			return s + " - [PERFORMANCE] " + r.toLogString() + lineSeparator;
		} else {
			return s + event.toString() + lineSeparator;
		}

	}

}
