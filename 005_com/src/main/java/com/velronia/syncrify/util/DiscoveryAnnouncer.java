/*
 * Periodically reports this server's HTTP port to a discovery service. getInstance creates the
 * single instance, and its constructor registers it with the TaskScheduler. Each scheduled run
 * calls announce, which reads the discovery settings from AppConfig and picks one of three
 * configured ports. It then builds a request URL from the discovery host, sub-domain, client ID
 * and port, and logs the outcome parsed from the service's reply. Nothing is sent while
 * discoveryEnabled is false.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class DiscoveryAnnouncer implements ScheduledTask {
	private static DiscoveryAnnouncer instance = null;
	
	private void announce() {
		if (! AppConfig.getInstance().getBooleanValue("discoveryEnabled"))
			return;
		String discoverySubDomain = AppConfig.getInstance().getStringValue("discoverySubDomain", "");
		// discoveryPort chooses which port is announced: 1 uses httpPort2, 2 uses httpPortSSL and
		// marks the URL as SSL, and any other value keeps httpPort. For example, discoveryPort 2
		// with httpPortSSL 8443 announces 8443 with SSL set.
		int port = AppConfig.getInstance().getIntValue("discoveryPort", 0); // 0, 1 or 2
		String discoveryClientID = AppConfig.getInstance().getStringValue("discoveryClientID", "");
		int httpPort = AppConfig.getInstance().getIntValue("httpPort", -2);
		boolean sslEnabled = false;
		
		// Select the port
		if (port == 1) {
			httpPort = AppConfig.getInstance().getIntValue("httpPort2", -2);
		
		} else if (port == 2) {
			httpPort = AppConfig.getInstance().getIntValue("httpPortSSL", -2);
			sslEnabled = true;
		}
		
		
		// Check the required settings
		if (discoverySubDomain == null || discoverySubDomain.trim().length() == 0) {
			LoggingFW.log(10000, this, StringDecoder.xorDecode(""));
			return;
		}
		
		if (discoveryClientID == null || discoveryClientID.trim().length() == 0) {
			LoggingFW.log(10000, this, StringDecoder.xorDecode(""));
			return;
		}
		
		// A missing port setting reads as -2, so an unconfigured choice ends the run here without
		// writing a log entry.
		if (httpPort <= 0) {
			return;
		}
		
		// Construct the URL string
		String query = getDiscoveryHost() 
				+ StringDecoder.xorDecode("")
				+ (sslEnabled ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("")) 
				+ StringDecoder.xorDecode("") 
				+ discoverySubDomain
				+ StringDecoder.xorDecode("") 
				+ discoveryClientID 
				+ StringDecoder.xorDecode("")
				+ httpPort;
		try {
			String content = CommonUtil.readUrl(query);
			// The reply body is parsed as configuration; when one fixed key holds the expected
			// value a level 10000 entry is logged, otherwise the reply's message is appended to a
			// level 30000 entry.
			ConfigurationAdapter config = new ConfigurationAdapter(content);
			if (config.getValueOrEmpty(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))) {
				LoggingFW.log(10000, this, StringDecoder.xorDecode(""));
			} else {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + config.getValueOrEmpty("message"));
			}
		
		} catch (VelroniaException se) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return;
		}
	}
	
	public static String getDiscoveryHost() {
		return AppConfig.getInstance().getStringValue("discoveryHost", StringDecoder.xorDecode(""));
	}
	
	/**
	 * Private because this class is a singleton; use the static method "getInstance" instead. Registers this
	 * instance with the task scheduler.
	 */
	private DiscoveryAnnouncer() {
		TaskScheduler.getInstance().addTask(this);
	}
	
	/** @return the single instance of this class */
	public static DiscoveryAnnouncer getInstance() {
		// The first call constructs the instance and so registers the task; later calls return it
		// without registering again.
		if (instance == null)
			instance = new DiscoveryAnnouncer();
		return instance;
	}
	
	@Override
	public void runScheduledTask(boolean cancel) {
		// A cancelled run returns without contacting the service.
		if (cancel)
			return;
		
		announce();
	}
	
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.xorDecode("");
	}
}
