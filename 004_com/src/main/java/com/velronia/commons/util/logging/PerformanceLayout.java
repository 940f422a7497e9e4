package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

/**
 * Pattern layout that appends the formatted performance information to each
 * record.
 */
public class PerformanceLayout extends PatternLayout {

	/**
	 * System property value appended after each record
	 */
	private static final String recordEnd = System.getProperty(
	        StringDecoder.decode(""));

	@Override
	public String format(LoggingEvent event) {
		String layoutMsg = super.format(event);
		if (event.getMessage() instanceof PerformanceInfo) {
			PerformanceInfo perf = (PerformanceInfo) event.getMessage();
			layoutMsg += StringDecoder.decode("") + perf.format()
			        + recordEnd;
		} else {
			layoutMsg += event.toString() + recordEnd;
		}

		return layoutMsg;
	}

	public PerformanceLayout() {
		super(
		        StringDecoder.decode(""));
	}
}
