/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling.support.igd;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

/** Asks each internet gateway found to map the ports; a device that cannot is reported through handleFailureMessage. */
public class PortMappingListener implements RegistryListener {
	protected final PortMapping[] portMappings;

	public PortMappingListener(PortMapping portMapping) {
		this(new PortMapping[] { portMapping });
	}

	public PortMappingListener(PortMapping[] portMappings) {
		this.portMappings = portMappings;
	}

	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		for (PortMapping pm : portMappings)
			handleFailureMessage("no port mapping service on " + device.getDisplayString() + " for port " + pm.getExternalPort());
	}

	protected void handleFailureMessage(String s) {
		System.err.println(s);
	}

	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
	}

	public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
	}

	public void localDeviceAdded(Registry registry, LocalDevice device) {
	}

	public void localDeviceRemoved(Registry registry, LocalDevice device) {
	}

	public void beforeShutdown(Registry registry) {
	}

	public void afterShutdown() {
	}
}
