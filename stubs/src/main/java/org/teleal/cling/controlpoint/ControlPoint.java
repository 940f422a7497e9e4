/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.message.header.STAllHeader;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

public class ControlPoint {
	private final Registry registry;

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	public void search() {
		search(new STAllHeader());
	}

	/** Announces each remote device the registry holds to its listeners. */
	public void search(STAllHeader header) {
		for (RegistryListener l : registry.getListeners())
			for (Object d : registry.getDevices())
				if (d instanceof RemoteDevice)
					l.remoteDeviceAdded(registry, (RemoteDevice) d);
	}
}
