/*
 * Feeds log4j events to a PerformanceViewer: append splits each event's rendered message on commas
 * into a PerformanceInfo and passes it to the viewer's addRecord. Nothing is buffered and close
 * does nothing.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class PerfViewerAppender extends AppenderSkeleton {

        PerformanceViewer viewer ;
        
        @Override
        public boolean requiresLayout() {
                return false;
        }
        
        @Override
        public void close() {
        }
        
        /**
         * Only the first ten commas split fields; the text after the last split comma stays in sb
         * and becomes the message. Example: a,1,2,x,t,5,6,y,C,rest fills s[0] through s[8] and
         * leaves rest. At least seven commas are needed before s[5] and s[6] are filled; with
         * fewer, Integer.parseInt or Long.parseLong receives null and throws.
         */
        private PerformanceInfo parseRecord (String text) {
                String [] s = new String [10] ;
                int count = 0 ;
                
                StringBuffer sb = new StringBuffer (512) ;
                for (int i = 0 ; i < text.length() ; i++) {
                        if (text.charAt(i) == ',' && count < 10) {
                                s[count++] = sb.toString().trim() ;
                                sb.setLength(0) ;
                        } else {
                                sb.append(text.charAt(i)) ;
                        }
                }

                // The value parsed from field 5 and the one from field 6 go to the constructor,
                // while fields 1 and 2 become the enter and exit times.
                PerformanceInfo entry = new PerformanceInfo (Integer.parseInt(s[5]) , Long.parseLong(s[6])) ;
                entry.setEnterClassName(s[8]);
                entry.setEnterMessage(sb.toString().trim());
                entry.setExitClassName(s[8]);
                entry.setExitMessage(sb.toString().trim());
                entry.setSourceIP(s[0]);
                entry.setThreadName(s[4]);
                entry.setEnterTime(Long.parseLong(s[1]));
                entry.setExitTime(Long.parseLong(s[2]));
                return entry ;
        }
        
        @Override
        protected void append(LoggingEvent event) {
                // No exception is caught here, so a message that fails to parse propagates out of
                // append to log4j's caller.
                PerformanceInfo info = parseRecord (event.getRenderedMessage()) ;                
                viewer.addRecord(info);
        }

        public PerfViewerAppender ( PerformanceViewer viewer ) {
                this.viewer = viewer ;
        }
}
