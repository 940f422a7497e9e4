/*
 * Maps configured ports through the port-mapping service on a chosen host address.
 * applyConfiguredLimits first checks an enable setting and stops the service when it is off;
 * otherwise it resolves an address with getHostName and requests one mapping for each of three
 * configured ports that is positive. restartInBackground stops the service, waits five seconds and
 * reapplies the mappings on a new thread, so its caller is not blocked. shutdownMonitor is shared
 * by both paths and turns any failure into a log entry.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.upnp.PortMappingService;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class ConfigDrivenScheduler {
    public void applyConfiguredLimits() {
    	// Choose an address. If this could not be got, do not proceed
    	if (!AppConfig.getInstance().getBooleanValue("")) {
    		shutdownMonitor();
    		return;
    	}
    	
    	// An empty address ends the method here, before any mapping is requested.
    	String upnpAddress = getHostName();
    	if (upnpAddress.equals("")) {
    		return;
    	}
    	
    	// A missing setting yields the default -1, and only values above zero are mapped; for
    	// example 8080 is mapped, while 0 or -1 is skipped.
    	int upnpHttpPort = AppConfig.getInstance().getIntValue("", -1);
		if (upnpHttpPort > 0) { 
			LoggingFW.log(20000, this, StringDecoder.decode("") + upnpHttpPort + StringDecoder.decode("") + upnpAddress);
			PortMappingService.getInstance().startPortMapping(upnpAddress, upnpHttpPort, StringDecoder.decode(""));
		}
		
		// Same rule as the first port: a value of zero or less leaves this mapping out without
		// affecting the others.
		int upnpHttpsPort = AppConfig.getInstance().getIntValue("", -1);
		if (upnpHttpsPort > 0) { 
			LoggingFW.log(20000, this, StringDecoder.decode("") + upnpHttpsPort + StringDecoder.decode("") + upnpAddress);
			PortMappingService.getInstance().startPortMapping(upnpAddress, upnpHttpsPort, StringDecoder.decode(""));
		}
		
		int upnpRmiPort = AppConfig.getInstance().getIntValue("", -1);
		if (upnpRmiPort > 0) { 
			LoggingFW.log(20000, this, StringDecoder.decode("") + upnpRmiPort + StringDecoder.decode("") + upnpAddress);
			PortMappingService.getInstance().startPortMapping(upnpAddress, upnpRmiPort, StringDecoder.decode(""));
		}    	
    }
    
    /**
     * Catching Throwable keeps a failing stop from propagating into applyConfiguredLimits,
     * restartInBackground or the background thread.
     */
    public void shutdownMonitor() {
    	try {
    		PortMappingService.getInstance().stop();
    	} catch (Throwable th) {
    		LoggingFW.log(40000, (Object) this, StringDecoder.decode("") + th.getMessage());
    	}
    }
    
    public String getHostName() {
    	String upnpAddress = AppConfig.getInstance().getStringValue("");
    	// A null or whitespace-only setting, such as "  ", falls back to the first valid local
    	// address reported by NetworkUtil.
    	if (upnpAddress == null || upnpAddress.trim().length() == 0) {
    		// Fall back to the first valid local address
	    	upnpAddress = NetworkUtil.getFirstValidAddress();
    	}
    	
    	return upnpAddress;		
    }
    
    /**
     * If the setting is enabled, restarts the port mapping in the background.
     */
    public void restartInBackground() {
    	// When the setting is off, the stop runs on the caller's thread and no background thread
    	// is started.
    	if (!AppConfig.getInstance().getBooleanValue("")) {
    		shutdownMonitor();
    		return;
    	}
		Runnable code = new Runnable() {
			@Override
			public void run() {
				shutdownMonitor();
				// The five-second pause separates stopping the old mappings from requesting the
				// new ones.
				FileUtil.sleep(5000);
				applyConfiguredLimits();
			}
		};
		
		// Each call starts a new thread, so the method returns at once while the restart
		// continues.
		Thread myThread = new Thread(code);
		myThread.start();
    }
}
