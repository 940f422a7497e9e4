/*
 * Adapts TomcatLauncher to the ServerControl start and stop contract. start creates a launcher and
 * points it at a base folder taken from a system property, whose default joins another property
 * with a decoded suffix. It passes a bind address and the three ports from AppConfig to
 * startServer, then logs the configured ports. Any failure during start is logged and reported as
 * false, and stop acts only on the launcher kept from start.
 */
package com.velronia.xeams;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import unnamed.StringDecoder;

public class WebServerControl implements ServerControl{

	/**
	 * Null until start runs. It is assigned even when startServer then fails.
	 */
	private TomcatLauncher launcher;
	
	@Override
	public boolean start() {
		
	    try {
	    	LoggingFW.log(10000, this, StringDecoder.decode("") + AppConfig.getInstance().getWebServerPort());
			launcher = new TomcatLauncher();
		    String baseDir = System.getProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
	    	LoggingFW.log(10000, this, StringDecoder.decode("") + baseDir);

		    launcher.setBaseDir(baseDir);

		    launcher.setBaseDir(baseDir);
			launcher.startServer(System.getProperty(StringDecoder.decode("")), AppConfig.getInstance().getWebServerPort(), AppConfig.getInstance().getWebServerPort2(), AppConfig.getInstance().getSecureWebServerPort());
			// startedAt lists configured ports, not the ports actually bound. With ports 0, 0 and
			// 0, startServer binds a random port but startedAt stays empty.
			String startedAt = "";
			if (AppConfig.getInstance().getWebServerPort() > 0) {
				startedAt += AppConfig.getInstance().getWebServerPort();
			}
			if (AppConfig.getInstance().getWebServerPort2() > 0) {
				startedAt += StringDecoder.decode("")+AppConfig.getInstance().getWebServerPort2();
			}
			if (AppConfig.getInstance().getSecureWebServerPort() > 0) {
				startedAt += StringDecoder.decode("")+AppConfig.getInstance().getSecureWebServerPort();
			}
			LoggingFW.log(20000, this, StringDecoder.decode("") + startedAt);
		    return true;
	    } catch (Throwable e) {
	    	LoggingFW.log(40000, this, e.getMessage(), e);
	    	return false;
	    }
	}

	@Override
	public void stop() {
		// Does nothing if start never ran. A VelroniaException from stopServer is not rethrown,
		// and only an empty line is printed.
		if (launcher != null) {
			try {
				launcher.stopServer();
			} catch (VelroniaException e) {
				System.out.println();
			}
		}
		
	}

}
