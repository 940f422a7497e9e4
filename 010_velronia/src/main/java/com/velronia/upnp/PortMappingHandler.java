/*
 * Cling port-mapping listener that logs each failure message it receives through LoggingFW at
 * level 20000. Its constructors take one mapping or an array of mappings and pass them to the
 * superclass unchanged.
 */
package com.velronia.upnp;

import com.velronia.commons.util.logging.LoggingFW;

import org.teleal.cling.support.igd.PortMappingListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.StringDecoder;

public class PortMappingHandler extends PortMappingListener {

	private static final String logTag = "";
	
	@Override
	protected void handleFailureMessage(String arg) {
		LoggingFW.log(20000, logTag, StringDecoder.decode("") + arg);
	}

	public PortMappingHandler(PortMapping arg0) {
		super(arg0);
	}

	public PortMappingHandler(PortMapping[] arg0) {
		super(arg0);
	}

}
