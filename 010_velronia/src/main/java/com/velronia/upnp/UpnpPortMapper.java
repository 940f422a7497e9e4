/*
 * Singleton around the Cling UPnP library. mapPort builds a TCP PortMapping and starts a
 * UpnpService whose PortMappingHandler acts on devices found by a search. startSearch instead
 * registers this object as registry listener and searches for all devices, printing local device
 * and shutdown events. The upnpService field holds only the service from the latest call;
 * shutdown() and the JVM shutdown hook act on that one.
 */
package com.velronia.upnp;

import com.velronia.commons.util.FileUtil;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.message.header.STAllHeader;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.StringDecoder;

public class UpnpPortMapper implements RegistryListener {

	/**
	 * This stays null until mapPort or startSearch runs. Both stop paths check it first.
	 */
	private UpnpService upnpService = null;

	private static UpnpPortMapper instance = null;
	
	@Override public void afterShutdown() { System.out.println(StringDecoder.decode("")); }
	@Override public void localDeviceRemoved(Registry registry, LocalDevice dev) { System.out.println(StringDecoder.decode("") + dev.getDisplayString()); }
	@Override public void remoteDeviceAdded(Registry registry, RemoteDevice dev) {}
	@Override public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice dev) {}

	/**
	 * Shuts the UPnP service down when the JVM exits.
	 */
	private void registerShutdownHook() {

		Runtime.getRuntime().addShutdownHook(
			new Thread() {
				@Override
				public void run() {
					// The hook can run before any service was created; a null field then leaves
					// nothing to stop.
					if (upnpService == null)
						return;
			
					upnpService.shutdown();
				}
			}
		);
	}
	
	@Override public void remoteDeviceUpdated(Registry registry, RemoteDevice dev) {}
	public void shutdown() {
		if (upnpService != null) {
			upnpService.shutdown();
		}
	}
	@Override public void remoteDeviceRemoved(Registry registry, RemoteDevice dev) {}
	@Override public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice dev, Exception arg2) {}
	
	public static void main(String args[]) {
		// Requests a mapping for port 4565 and gives discovery time through FileUtil.sleep(20000).
		// It then exits, which runs the shutdown hook that stops the service.
		UpnpPortMapper.getInstance().mapPort(StringDecoder.decode(""), 4565, StringDecoder.decode(""));
		FileUtil.sleep(20000);
		System.exit(0);
	}
	
	public void mapPort(String accessProtocol, int port, String description) {
		// The protocol is fixed to TCP. The port and description come from the caller unchanged.
		final PortMapping desiredMapping = new PortMapping(
				port,
				accessProtocol,
				PortMapping.Protocol.TCP,
				description
		);
		upnpService = new UpnpServiceImpl(new PortMappingHandler(desiredMapping));
		// search() only starts discovery, so this method returns before any mapping exists. The
		// handler adds the mapping later, when a matching device answers.
		upnpService.getControlPoint().search();
	}
	
	public void startSearch() {
	  upnpService = new UpnpServiceImpl(this);
	  // STAllHeader asks every device to answer, so the callbacks in this class see all devices,
	  // not only gateways.
	  upnpService.getControlPoint().search(new STAllHeader());
	}
	
	public static UpnpPortMapper getInstance() {
		// The instance is created on the first call. Its constructor registers the shutdown hook
		// at that point.
		if (instance == null) {
			instance = new UpnpPortMapper();
		}
		return instance;
	}
	
	private UpnpPortMapper() {
		registerShutdownHook();
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice dev) {
		System.out.println(StringDecoder.decode("") + dev.getDisplayString());
	}

	@Override
	public void beforeShutdown(Registry reg) {
		// Prints how many devices the registry still holds as shutdown begins.
		System.out.println(StringDecoder.decode("") + reg.getDevices().size());
	}
}
