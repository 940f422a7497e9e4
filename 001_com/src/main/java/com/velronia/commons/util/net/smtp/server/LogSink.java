/*
 * Receives log lines, with informational and error messages split into two separate calls.
 */
package com.velronia.commons.util.net.smtp.server;

public interface LogSink {
    void logInfo( String message);

    void logError( String message);
}
