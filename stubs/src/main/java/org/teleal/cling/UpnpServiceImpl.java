/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

/** A UPnP service whose search finds the devices its registry holds (none on a machine without a router). */
public class UpnpServiceImpl implements UpnpService {
	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint(registry);

	public UpnpServiceImpl(RegistryListener... listeners) {
		for (RegistryListener l : listeners)
			registry.addListener(l);
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	public Registry getRegistry() {
		return registry;
	}

	public void shutdown() {
		registry.shutdown();
	}
}
