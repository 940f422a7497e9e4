/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling.model.message.header;

/** The search target "ssdp:all". */
public class STAllHeader {
	public String getString() {
		return "ssdp:all";
	}
}
