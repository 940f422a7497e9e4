package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.transport.UpnpManager;

import unnamed.StringDecoder;

/**
 * Starts and stops the UPnP port mappings for the ports specified in the config file. 
 */
public class ServerController {

	
    public ServerController() {}

	
	/**
	 * Stops the UPnP work and, if enabled in the config, sets up the port mappings again 
	 * on a new thread. 
	 */
	public void start3() {
		
	    if ( !AppConfig.getInstance().getBooleanValue( "")) {
	        shutdown();
	        return;
	    }
	    
		Runnable r = new Runnable () {
			public void run () {
				shutdown();
		    	CommonUtil.sleep( 5000);
		    	applyConfigLimits();
			}
		};
		new Thread( r).start();		
	}
    
	
    /**
     * Stops UPnP related work
     */
    public void shutdown() {
		try {
	    	// stop UPnP related tasks. 
	    	UpnpManager.getInstance().stop();
		} catch ( Throwable t) {
            LoggingFW.log( 40000, this,
                    StringDecoder.xorDecode("") + t.getMessage());
		}
    }
	
    
    /**
     * If the bind address is specified in the config file then use that otherwise, we take 
     * the local address of the box. 
     * @return
     */
	public String getBindAddress() {
	    String bindHost = AppConfig.getInstance().getStringValue( StringDecoder.xorDecode(""));
	    if ( bindHost == null || bindHost.trim().length() == 0) {
			bindHost = NetAddresses.getLocalIp();
	    }
	    return bindHost;
	}
    
    
    /**
     * Sets the UPnP port mapping for ports specified in the config file. 
     * <p/> Also, it binds the UPnP port mapping to the selected interface. 
     */
    public void applyConfigLimits() {
	    if ( !AppConfig.getInstance().getBooleanValue( "")) {
	        shutdown();
	        return;
	    }

	    String bindHost = getBindAddress();
	    if ( bindHost.equals( "")) { return; }
	    
	    UpnpManager upnp = null;
	    
	    int port;
	    
	    if ( (port = AppConfig.getInstance().getIntValue( "", -1)) > 0) {
            LoggingFW.log( 20000, this,
                    StringDecoder.xorDecode("") + port
                            + StringDecoder.xorDecode("") + bindHost);
    	    upnp = UpnpManager.getInstance();
    	    upnp.startPortMapping( bindHost, port, StringDecoder.xorDecode(""));
	    }
	    
	    if ( (port = AppConfig.getInstance().getIntValue( "", -1)) > 0) {
            LoggingFW.log( 20000, this,
                    StringDecoder.xorDecode("") + port
                            + StringDecoder.xorDecode("") + bindHost);
    	    upnp = UpnpManager.getInstance();
    	    upnp.startPortMapping( bindHost, port, StringDecoder.xorDecode(""));
	    }
	    
	    if ( (port = AppConfig.getInstance().getIntValue( "", -1)) > 0) {
            LoggingFW.log( 20000, this,
                    StringDecoder.xorDecode("") + port
                            + StringDecoder.xorDecode("") + bindHost);
    	    upnp = UpnpManager.getInstance();
    	    upnp.startPortMapping( bindHost, port, StringDecoder.xorDecode(""));
	    }
    }
}
