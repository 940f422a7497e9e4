/*
 * Fans out SMTP log lines to registered listeners through one lazily created shared instance. Each
 * line gets a timestamp prefix and is delivered to the listeners in the order they were added, on
 * the caller's thread.
 */
package com.velronia.commons.util.net.smtp.relay;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts messages to all listeners.
 */
public final class SmtpLogBroadcaster {

    private List listeners = new ArrayList(10);
    private static SmtpLogBroadcaster instance = null;

    public final void addListener(SmtpLogListener e) {
    	listeners.add(e);
    }

    public static SmtpLogBroadcaster getInstance() {
    	if(instance == null)
    		instance = new SmtpLogBroadcaster();
    	return instance;
    }

    /**
     * Prefixes the line with a timestamp and passes it to every listener.
     *
     * @param line
     */
    public final void logInfo(String line) {
        
        // A line such as connected becomes the timestamp, then a space-dash-space separator, then
        // the text.
        String ts = timestamp();
        line = ts + " - " + line;

        // The try wraps the whole loop, so a listener that throws stops delivery to the listeners
        // after it, and the exception is logged instead of reaching the caller.
        try {
        	for( int i = 0; i < listeners.size(); i++)
            	((SmtpLogListener)listeners.get(i)).onInfo(line);
        } catch (Exception e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
        }
    }
    
    private static String timestamp() {
        // Setting the system property do.not.format.time to true in any letter case gives raw
        // epoch milliseconds instead of a formatted date.
        if( System.getProperty("do.not.format.time", "false").equalsIgnoreCase("true") ) {
            return System.currentTimeMillis() + "";
    }
        return com.velronia.commons.util.TGlob.formatDate(System.currentTimeMillis());
    }

    /**
     * Prefixes the line with a timestamp and passes it to every listener.
     *
     * @param line
     */
    public final void logError(String line) {
        String ts = timestamp();
    	line = ts + " - " + line;
    
        try {
            // The same delivery rule as logInfo applies here: one failing listener ends the loop.
            for( int i = 0; i < listeners.size(); i++)
            	((SmtpLogListener)listeners.get(i)).onError(line);
        } catch (Exception e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
        }
    }

}
