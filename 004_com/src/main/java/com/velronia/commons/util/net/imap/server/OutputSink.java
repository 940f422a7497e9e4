/*
 * Receives outgoing text, either as written through write or as a line through writeLine.
 */
package com.velronia.commons.util.net.imap.server;

public interface OutputSink {

    public void write( String message );
    public void writeLine( String message );
}
