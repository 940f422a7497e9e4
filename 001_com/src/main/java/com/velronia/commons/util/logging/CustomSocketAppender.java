/*
 * Sends log events over a socket through log4j's SocketAppender, but first rebuilds each event so
 * that it carries a new RemoteLogger instance as its logger.
 */
package com.velronia.commons.util.logging;

import java.net.InetAddress;

import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

public class CustomSocketAppender extends SocketAppender {

	public CustomSocketAppender(String remoteHost, int port) {
		super(remoteHost, port);
	}

	public CustomSocketAppender() {
		super();
	}

	public CustomSocketAppender(InetAddress address, int port) {
		super(address, port);
	}

	@Override
	public void append(LoggingEvent event) {
		RemoteLogger logger = new RemoteLogger();
		// The rebuilt event keeps the caller class name, level and message but passes null for the
		// throwable, so an exception attached to the original event is not sent.
		event = new LoggingEvent(event.fqnOfCategoryClass, logger, event.getLevel(), event.getMessage(), null);
		super.append(event);
	}
}
