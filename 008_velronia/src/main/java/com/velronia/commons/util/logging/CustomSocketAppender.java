package com.velronia.commons.util.logging;

import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

// This class replaces the Logger object in the LoggingEvent with a RemoteLogger before sending it.

public class CustomSocketAppender extends SocketAppender {

    public CustomSocketAppender() {
        super();
    }

    public CustomSocketAppender(InetAddress address, int port) {
        super(address, port);
    }

    public CustomSocketAppender(String host, int port) {
        super(host, port);
    }

    public void append(LoggingEvent event) {

        // Rebuild the event around a RemoteLogger; the throwable is not carried over.
        Logger newLogger = new RemoteLogger();
        // Only the caller class name, level and message are copied from the original event into
        // the rebuilt one.
        LoggingEvent modifiedEvent = new LoggingEvent(event.fqnOfCategoryClass,
                                 newLogger,
                                 event.getLevel(),
                                 event.getMessage(), null);
        super.append(modifiedEvent);
    }
}
