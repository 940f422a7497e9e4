/*
 * Starts Cling UPnP services, either to discover devices or to map one TCP port, and prints local
 * device and shutdown events. A single lazily created instance keeps the latest UpnpService in one
 * field. Both stop and a JVM shutdown hook registered at construction shut that service down. main
 * shows the call order: start a mapping, wait, then exit so that the hook releases the service.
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

/**
 * UPnP device discovery and TCP port mapping.
 */
public class PortMappingService implements RegistryListener {
	
    /**
     * Each startDiscovery or startPortMapping call replaces this field. stop and the shutdown hook
     * act only on the latest service and do nothing while the field is null.
     */
    private UpnpService upnpService = null;
    private static PortMappingService INSTANCE = null;
    
    /**
     * System.exit runs the shutdown hook registered in the constructor, and that hook shuts the
     * UPnP service down.
     */
    public static void main(String[] args) {
    	final String MY_ADDRESS = "";
    	PortMappingService.getInstance().startPortMapping(MY_ADDRESS, 4565, StringDecoder.decode(""));
        FileUtil.sleep(20000);
        System.exit(0);
    }
    
    public static PortMappingService getInstance() {
    	if (INSTANCE == null) {
    		INSTANCE = new PortMappingService();
    	}
    	return INSTANCE;
    }
    
    /**
     * The hook is registered once, when getInstance first builds the instance.
     */
    private PortMappingService() {
        registerShutdownHook();
    }

    public void startDiscovery() {
        // Passing this registers the object as the registry listener, so the callbacks below fire
        // during discovery.
        upnpService = new UpnpServiceImpl(this);
        upnpService.getControlPoint().search(new STAllHeader());
    }

    public void stop() {
    	if (upnpService != null) {
            upnpService.shutdown();
    	}
    }
    
	public void startPortMapping(String ipAddr, int port, String comments) {
        PortMapping portMapping = new PortMapping(port, ipAddr, PortMapping.Protocol.TCP, comments);
        // The LoggingPortMappingListener, not this object, receives registry events here, so the
        // print callbacks below do not run for mappings.
        upnpService = new UpnpServiceImpl(new LoggingPortMappingListener(portMapping));
        upnpService.getControlPoint().search();
	}

    /**
     * Remote device events are ignored; only local device events and shutdown are printed.
     */
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
    }

    public void localDeviceRemoved(Registry registry, LocalDevice device) {
        System.out.println(StringDecoder.decode("") + device.getDisplayString());
    }

    public void localDeviceAdded(Registry registry, LocalDevice device) {
        System.out.println(StringDecoder.decode("") + device.getDisplayString());
    }

    public void beforeShutdown(Registry registry) {
        System.out.println(StringDecoder.decode("") + registry.getDevices().size());
    }

    public void afterShutdown() {
        System.out.println(StringDecoder.decode(""));
    }

    private void registerShutdownHook() {
        // The hook reads the field when the JVM exits, so it shuts down whichever service was
        // started last.
        Runtime.getRuntime().addShutdownHook(new Thread(){ public void run() {
            if (PortMappingService.this.upnpService == null) {
                return;
            }
            PortMappingService.this.upnpService.shutdown();
        }});
    }

}
