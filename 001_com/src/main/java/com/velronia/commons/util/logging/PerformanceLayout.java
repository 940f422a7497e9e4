/*
 * Formats events with a fixed pattern, then adds the PerformanceInfo's own format output when the
 * event's message is one, or the event's toString otherwise, and ends every record with a text
 * read once from a system property.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

public class PerformanceLayout extends PatternLayout {
        
        /** Appended after every formatted record. */
        private static final String recordEnd = System.getProperty(StringDecoder.decode(""));
        
        @Override
        public String format(LoggingEvent event) {
                // If the system property is unset, recordEnd is null and string concatenation
                // appends the text null.
                String s = super.format(event) ;
                if (event.getMessage() instanceof PerformanceInfo) {
                        PerformanceInfo log = (PerformanceInfo) event.getMessage() ;
                        return  s + StringDecoder.decode("") + log.format() + recordEnd ;
                }
                return s + event.toString() + recordEnd;
        }

        public PerformanceLayout() {
                // This pattern produces the prefix s that format extends.
                super(StringDecoder.decode(""));
        }

}
