/*
 * Keeps UPnP port mappings in step with configuration. When a boolean setting is off, it shuts the
 * port mapper down. Otherwise it resolves an address, either the configured string or a detected
 * local IP, and maps up to three configured ports to it. runAsync does the same on a new thread:
 * it shuts down first, waits five seconds, and then maps again.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.upnp.UpnpPortMapper;

import unnamed.STR;

public class MaintenanceRunner {
	public void stopAll() {
		try {
			UpnpPortMapper.getInstance().shutdown();
	    } catch (Throwable e) {
	    	LoggingFW.log(40000, this, STR.decode("") + e.getMessage());
	    }				
	}
	
	public void runTasks() {
		if (!AppConfig.getInstance().getBooleanValue("")) {
			stopAll();
			return;
		}
		
		String settingIp = getConfiguredValue();
		// An empty address means no ports are mapped at all.
		if (settingIp.equals(""))
			return;
		
		int port;
		// Each of the three port settings defaults to -1, and only a positive value is mapped, so
		// a missing or zero setting skips that mapping.
		if ((port = AppConfig.getInstance().getIntValue("", -1)) > 0) {
			LoggingFW.log(20000, this, STR.decode("") + port + STR.decode("") + settingIp);
			UpnpPortMapper.getInstance().mapPort(settingIp, port, STR.decode(""));
 		}
		if ((port = AppConfig.getInstance().getIntValue("", -1)) > 0) {
			LoggingFW.log(20000, this, STR.decode("") + port + STR.decode("") + settingIp);
			UpnpPortMapper.getInstance().mapPort(settingIp, port, STR.decode(""));
 		}
		if ((port = AppConfig.getInstance().getIntValue("", -1)) > 0) {
			LoggingFW.log(20000, this, STR.decode("") + port + STR.decode("") + settingIp);
			UpnpPortMapper.getInstance().mapPort(settingIp, port, STR.decode(""));
 		}		
	}
	
	public void runAsync() {
		if (!AppConfig.getInstance().getBooleanValue("")) {
			stopAll();
			return;
		}
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The old mappings are removed before the pause and the remapping.
				stopAll();
				
				// Wait five seconds before running the tasks again.
				FileUtil.sleep(5000);
				runTasks();
			}
		};
		
		// Runs on its own thread so the caller is not held up by the five-second sleep.
		new Thread(r).start();
	}
	
	/**
	 * A null, empty or whitespace-only setting falls back to the detected local IP. A non-blank
	 * value is returned untrimmed.
	 */
	public String getConfiguredValue() {
		String value = AppConfig.getInstance().getStringValue(STR.decode(""));
		
		// If nothing is configured, fall back to a detected address
		if (value == null || value.trim().length() == 0) {
			value = NetworkUtils.getLocalIp();
		}
		
		return value;
	}
	
}
