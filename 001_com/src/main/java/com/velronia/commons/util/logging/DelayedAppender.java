/*
 * Collects formatted log4j events in memory and writes them to a file in one go when flush or
 * close is called. The constructor inserts the creation time in milliseconds before the file
 * extension, so instances created at different times write different files.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class DelayedAppender extends AppenderSkeleton {

        StringBuffer buffer = new StringBuffer () ;
        private File file ; 
        private Layout layout ;
        
        
        public void flush () {                
                StringBuffer t = buffer ;
                // The buffer is swapped out before writing, so events appended during the write go
                // into the fresh buffer instead of the text being written.
                buffer = new StringBuffer() ;
                FileUtil.writeFile(file, t.toString(), "UTF-8");               //$NON-NLS-1$
        }
        
        @Override
        public boolean requiresLayout() {
                return false;
        }

        @Override
        public void close() {
                flush () ;
        }

        @Override
        protected void append(LoggingEvent event) {
                // Once the buffer holds more than 20,971,520 characters it is discarded and
                // restarted, which bounds memory but loses the events collected so far.
                if (buffer.length() > (1024 * 1024 * 20)) {
                        buffer = new StringBuffer() ;
                }
                buffer.append(layout.format (event));
        }
        
        /**
         * Create a delayed Appender
         * @param layout
         * @param filename
         */
        public DelayedAppender (Layout layout , String filename) {
                this.layout = layout ;
                /*
                 * Create the individual file names
                 */
                int x ;
                // Example: app.log becomes app_<millis>.log; a name with no dot, or whose only dot
                // is the first character such as .log, is used unchanged because the index must be
                // above 0.
                if (( x = filename.lastIndexOf('.')) > 0) {
                        filename = filename.substring(0 , x ) + "_" + System.currentTimeMillis() + filename.substring(x) ; //$NON-NLS-1$
                                file = new File ( filename )  ;
                        } else {
                                file = new File ( filename )   ;
                        }
        }

}
