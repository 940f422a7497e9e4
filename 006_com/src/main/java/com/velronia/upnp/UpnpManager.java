/*
 * Wraps a Cling UPnP service behind a lazily created singleton. discover starts a service with
 * this object as its registry listener and searches for all devices, printing local device and
 * shutdown events. addPortMapping starts a service whose listener is PortMappingHandler, then
 * searches so that one TCP port is mapped. Both methods assign the upnpService field, and stop and
 * the JVM shutdown hook shut down whatever that field holds.
 */
package com.velronia.upnp;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.message.header.STAllHeader;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.I;

public class UpnpManager implements RegistryListener {

    private UpnpService upnpService = null;

    private static UpnpManager instance = null;

    @Override
    public void afterShutdown() {
    	System.out.println(I.d(""));
    }

    @Override
    public void beforeShutdown(Registry arg0) {
        System.out.println(I.d("") + arg0.getDevices().size() );
    }

    /**
     * Registered once, from the private constructor. At JVM exit it shuts down the service the
     * field holds at that moment. It does nothing if neither discover nor addPortMapping has run.
     */
    private void addShutdownHook3() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if ( upnpService == null ) return;
                upnpService.shutdown();
            }
        });
    } // Adds a thread @ runtime to listen for shutdown

    public void discover() {
        upnpService = new UpnpServiceImpl(this);

        // Send a search message to all devices and services, they should respond soon
        upnpService.getControlPoint().search(new STAllHeader());
    }

    @Override
    public void localDeviceAdded(Registry arg0, LocalDevice arg1) {
        System.out.println(I.d("") + arg1.getDisplayString() );
    }

    @Override
    public void localDeviceRemoved(Registry arg0, LocalDevice arg1) {
    	System.out.println(I.d("") + arg1.getDisplayString() );
    }

    private UpnpManager() {
        addShutdownHook3();
    }

    /**
     * The first call creates the instance, which also registers the shutdown hook. Later calls
     * return that same object.
     */
    public static UpnpManager getInstance() {
    	if ( instance == null ) {
    		instance = new UpnpManager();
    	}
    	return instance;
    }

    public void stop() {
    	if ( upnpService != null ) {
    		upnpService.shutdown();
    	}
    }

    public void addPortMapping( String extHost, int extPort, String desc ) {
        PortMapping desiredMapping = new PortMapping(
                extPort, // External Port (Publicly Accessible)
                extHost, // Hostname
                PortMapping.Protocol.TCP,
                desc
        );

        // PortMappingHandler is the registry listener here, so this object's device callbacks are
        // not invoked for this service.
        upnpService = new UpnpServiceImpl(
                new PortMappingHandler(desiredMapping)
        );
        upnpService.getControlPoint().search();
    }
    
    @Override
    public void remoteDeviceAdded(Registry arg0, RemoteDevice arg1) {

    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry arg0, RemoteDevice arg1, Exception arg2) {

    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry arg0, RemoteDevice arg1) {

    }

    @Override
    public void remoteDeviceRemoved(Registry arg0, RemoteDevice arg1) {

    }

    @Override
    public void remoteDeviceUpdated(Registry arg0, RemoteDevice arg1) {

    }
    
	/**
	 * Requests a mapping for TCP port 4565 and stays alive through CommonUtil.sleep(20000) while
	 * the search runs. It then exits, which runs the shutdown hook and shuts the service down.
	 */
	public static void main(String[] args) {
        UpnpManager.getInstance().addPortMapping("", 4565, I.d(""));
        CommonUtil.sleep(20000);
        System.exit(0);
	}
}
