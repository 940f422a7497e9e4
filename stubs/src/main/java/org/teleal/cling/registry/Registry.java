/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.teleal.cling.model.meta.Device;

public class Registry {
	private final List<RegistryListener> listeners = new ArrayList<>();
	private final List<Device> devices = new ArrayList<>();

	public synchronized void addListener(RegistryListener l) {
		listeners.add(l);
	}

	public synchronized Collection<RegistryListener> getListeners() {
		return new ArrayList<>(listeners);
	}

	public synchronized Collection<Device> getDevices() {
		return new ArrayList<>(devices);
	}

	public void shutdown() {
		for (RegistryListener l : getListeners())
			l.beforeShutdown(this);
		for (RegistryListener l : getListeners())
			l.afterShutdown();
	}
}
