/*
 * A Log4j layout that prints the event date (pattern %d) followed either by " - [PERFORMANCE] "
 * and the formatted PerformanceInfo, when the message is one, or by the event's toString. Each
 * line ends with the platform line separator.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class PerformanceLayout extends PatternLayout {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	public PerformanceLayout(){
		super("%d");
	}
		
	public String format(LoggingEvent event) {
		String result = super.format(event);
		if (event.getMessage() instanceof PerformanceInfo) {
			PerformanceInfo anInfo = (com.velronia.commons.util.logging.PerformanceInfo) event.getMessage();
			return new StringBuffer().append(result).append(" - [PERFORMANCE] ").append(anInfo.format()).append(LINE_SEPARATOR).toString();
		} else {
			return new StringBuffer().append(result).append(event.toString()).append(LINE_SEPARATOR).toString();
		}
	}
}
