/*
 * A Cling port mapping listener that sends mapping failure messages to LoggingFW. All other port
 * mapping behavior comes from the superclass.
 */
package com.velronia.upnp;

import com.velronia.commons.util.logging.LoggingFW;

import org.teleal.cling.support.igd.PortMappingListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.StringDecoder;

public class LoggingPortMappingListener extends PortMappingListener {

	private final static String LOG_TAG = "";

	public LoggingPortMappingListener(PortMapping[] portMappings) {
		super(portMappings);
	}

	public LoggingPortMappingListener(PortMapping portMapping) {
		super(portMapping);
	}

	/**
	 * The superclass calls this when a mapping fails. The text is prefixed and logged.
	 */
	protected void handleFailureMessage(String failureMessage) {
		LoggingFW.log(20000, LOG_TAG, StringDecoder.decode("") + failureMessage);
	}

}
