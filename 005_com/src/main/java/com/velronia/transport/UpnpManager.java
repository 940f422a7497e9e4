/*
 * Drives a Cling UPnP service. startPortMapping requests a TCP port mapping through a
 * PortMappingLogListener, and startSearch searches for every device with this object as the
 * registry listener. Each start call replaces upnpService, so stop and the JVM shutdown hook only
 * reach the service created last. The local-device and shutdown callbacks print to standard
 * output; the remote-device callbacks do nothing.
 */
package com.velronia.transport;

import com.velronia.commons.util.CommonUtil;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.message.header.STAllHeader;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.StringDecoder;

public class UpnpManager implements RegistryListener {
  private UpnpService upnpService = null;

  private void registerShutdownHook(){
    // The hook is registered once, in the constructor, and reads the field at shutdown time, so it
    // sees whichever service is current then.
    Runtime.getRuntime().addShutdownHook(new Thread(){
      public void run(){
        if(upnpService == null){
          return;
        }
        upnpService.shutdown();
      }
    });
  }

  private static UpnpManager instance = null;

  private UpnpManager(){
    registerShutdownHook();
  }

  public static UpnpManager getInstance(){
    if(instance == null){
      instance = new UpnpManager();
    }

    return instance;
  }

  public void startPortMapping(String host, int port, String description){
    PortMapping desiredMapping =
        new PortMapping(
            port,
            host,
            PortMapping.Protocol.TCP,
            description
          );

    // The listener acts on the devices that the following search finds, which is how the mapping
    // gets applied.
    upnpService = new UpnpServiceImpl(new PortMappingLogListener(desiredMapping));
    upnpService.getControlPoint().search();
  }

  public void stop(){
    // The field is not cleared, so the shutdown hook calls shutdown again on the same service.
    if(upnpService != null){
      upnpService.shutdown();
    }
  }

  public void remoteDeviceAdded(Registry registry, RemoteDevice rDevice) {
  }

  public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice rDevice) {
  }
  public void localDeviceRemoved(Registry registry, LocalDevice lDevice) {
    System.out.println(StringDecoder.xorDecode("")+lDevice.getDisplayString());
  }
  public void beforeShutdown(Registry registry) {
    System.out.println(StringDecoder.xorDecode("")+registry.getDevices().size());
  }
  public void afterShutdown() {
    System.out.println(StringDecoder.xorDecode(""));
  }
  public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice arg1, Exception arg2) {
  }
  public void localDeviceAdded(Registry registry, LocalDevice lDevice) {
    System.out.println(StringDecoder.xorDecode("")+lDevice.getDisplayString());
  }
  public void remoteDeviceRemoved(Registry registry, RemoteDevice rDevice) {
  }
  public void remoteDeviceUpdated(Registry registry, RemoteDevice remoteDevice) {
  }
  public void startSearch(){
    upnpService = new UpnpServiceImpl(this);
    // STAllHeader asks devices of every type to respond.
    upnpService.getControlPoint().search(
        new STAllHeader()
    );
  }

  public static void main(String[] args){
    // Keeps port 4565 mapped for 20 seconds; System.exit then runs the shutdown hook, which shuts
    // the service down.
    UpnpManager.getInstance().startPortMapping( StringDecoder.xorDecode(""), 4565, StringDecoder.xorDecode(""));
    CommonUtil.sleep(20 * 1000);
    System.exit(0);
  }
}
