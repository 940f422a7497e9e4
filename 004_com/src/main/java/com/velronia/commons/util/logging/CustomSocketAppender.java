/*
 * Log4j socket appender whose constructors pass straight to SocketAppender. append copies each
 * event under a new RemoteLogger, keeping class name, level and message.
 */
package com.velronia.commons.util.logging;

import java.net.InetAddress;

import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

public class CustomSocketAppender extends SocketAppender {

	public CustomSocketAppender(InetAddress address, int port) {
	    super(address, port);
    }

    public CustomSocketAppender() {
	    super();
    }

    public CustomSocketAppender(String remoteHost, int port) {
	    super(remoteHost, port);
    }

    public void append(LoggingEvent event) {
    	RemoteLogger rl = new RemoteLogger();
    	// The null last argument means any throwable on the original event is not sent.
    	LoggingEvent lel = new LoggingEvent(event.fqnOfCategoryClass,rl, event.getLevel(), event.getMessage(), null);
		super.append(lel);
	}

}
