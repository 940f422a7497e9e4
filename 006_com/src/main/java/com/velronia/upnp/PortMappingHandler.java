/*
 * Extends the Cling port-mapping listener, which requests the given mappings from internet gateway
 * devices it finds. The only addition is that failure messages are logged, with the host text
 * appended, through LoggingFW.
 */
package com.velronia.upnp;

import com.velronia.commons.util.logging.LoggingFW;

import org.teleal.cling.support.igd.PortMappingListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.I;

public class PortMappingHandler extends PortMappingListener {

    private static final String TAG = "";


    public PortMappingHandler(PortMapping[] portMappings) {
        super(portMappings);
    }

    @Override
    protected void handleFailureMessage(String extHost) {
        LoggingFW.log(20000,TAG,I.d("") + extHost);
    }

	public PortMappingHandler(PortMapping desiredMapping) {
		super(desiredMapping);
	}
}
