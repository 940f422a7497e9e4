package com.velronia.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * The logger that CustomSocketAppender puts in the events it sends to a remote receiver.
 */
public class RemoteLogger extends Logger {
	public RemoteLogger() {
		super(RemoteLogger.class.getName());
	}
}
