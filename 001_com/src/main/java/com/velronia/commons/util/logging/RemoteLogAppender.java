/*
 * Forwards each log4j event to a RemoteViewer as one text line built from the level name, a
 * formatted time and the message, together with the logger name and the numeric level.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

public class RemoteLogAppender extends AppenderSkeleton {

        private RemoteViewer viewer ;
        public RemoteLogAppender (RemoteViewer viewer) {
                this.viewer = viewer ;
        }
        
        
        @Override
        public void close() {
        }

        @Override
        protected void append(LoggingEvent event) {
                // Any exception, such as a null message or a failure inside the viewer, is dropped
                // here instead of reaching the code that logged.
                try { 
                        // LoggingEvent.getStartTime is static and returns the time the
                        // LoggingEvent class was loaded, not this event's timestamp, so every line
                        // carries the same time.
                        viewer.receiveLogMessage(
                                        event.getLevel().toString()  + StringDecoder.decode("") + FileUtil.formatTime(LoggingEvent.getStartTime()) + StringDecoder.decode("") + event.getMessage().toString()
                                                , event.getLoggerName() 
                                                ,event.getLevel().toInt()) ;
                }
                catch (Exception e) {
                }
        }

        @Override
        public boolean requiresLayout() {
                return false;
        }

}
