/*
 * Sends log4j events over a socket through the inherited SocketAppender, first rebuilding each
 * event so that its logger is a new RemoteLogger.
 */
package com.velronia.commons.util.logging;

import java.net.InetAddress;

import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

public class CustomSocketAppender extends SocketAppender {

    @Override
    public void append(LoggingEvent event) {
        RemoteLogger rl = new RemoteLogger();
        // The rebuilt event keeps the class name, level and message but passes null for the
        // throwable.
        event = new LoggingEvent(event.fqnOfCategoryClass, rl, event.getLevel(), event.getMessage(), null);
        super.append(event);
    }

    public CustomSocketAppender(String remoteHost, int port) {
        super(remoteHost, port);
    }

    public CustomSocketAppender(InetAddress address, int port) {
        super(address, port);
    }

    public CustomSocketAppender() {
        super();
    }
}
