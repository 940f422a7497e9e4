package com.velronia.commons.util.logging;

import java.net.InetAddress;

import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

public class CustomSocketAppender extends SocketAppender {

	public CustomSocketAppender (String remoteHost, int port) {
		super (remoteHost, port);
	}
	public CustomSocketAppender(InetAddress address, int port) {
		super (address, port);
	}

	public CustomSocketAppender() {
		super ();
	}

	/**
	 * This method replaces the logger of the event passed to the SocketAppender
	 * by a RemoteLogger. 
	 */
	public void append(org.apache.log4j.spi.LoggingEvent event) {

		RemoteLogger newLogger = new RemoteLogger(); 
		event =  new LoggingEvent(event.fqnOfCategoryClass, newLogger, event.getLevel(), event.getMessage(), null);

		super.append(event);
	}
}
