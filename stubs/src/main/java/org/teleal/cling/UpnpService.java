/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface UpnpService {
	ControlPoint getControlPoint();

	Registry getRegistry();

	void shutdown();
}
