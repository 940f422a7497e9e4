/*
 * Formats each event as its "%d" date followed by either a "[PERFORMANCE]" tag plus
 * PerformanceInfo.format() or the event's toString(), ending with the platform line separator.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class PerformanceLayout extends PatternLayout{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public PerformanceLayout() {
        super("%d");
    }

    public String format(LoggingEvent event) {
        String result = super.format(event);

        if(event.getMessage() instanceof PerformanceInfo) {
            PerformanceInfo anInfo = (PerformanceInfo) event.getMessage();

            return new StringBuffer().append(result).append(" - [PERFORMANCE] ").append(anInfo.format()).append(LINE_SEPARATOR).toString();
        }
        else {
            // Events that do not carry a PerformanceInfo get event.toString() appended straight
            // after the date, with no separator between them.
            return new StringBuffer().append(result).append(event.toString()).append(LINE_SEPARATOR).toString();
        }
    }
}
