/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device {
	public LocalDevice(String displayString) {
		super(displayString);
	}
}
