/* Stand-in for the Cling UPnP library (org.teleal.cling, served by no registry): only the members the program calls. */
package org.teleal.cling.support.model;

public class PortMapping {
	public enum Protocol {
		UDP, TCP
	}

	private final int externalPort;
	private final String internalClient;
	private final Protocol protocol;
	private final String description;

	public PortMapping(int port, String internalClient, Protocol protocol, String description) {
		this.externalPort = port;
		this.internalClient = internalClient;
		this.protocol = protocol;
		this.description = description;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public String getInternalClient() {
		return internalClient;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public String getDescription() {
		return description;
	}
}
