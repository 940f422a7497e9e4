/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling.model.meta;

public class RemoteDevice extends Device {
	public RemoteDevice(String displayString) {
		super(displayString);
	}
}
