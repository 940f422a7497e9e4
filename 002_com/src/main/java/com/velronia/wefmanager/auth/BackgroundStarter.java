package com.velronia.wefmanager.auth;

import com.velronia.cifs.CifsManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.events.ConfigChangeNotifier;
import com.velronia.core.util.events.ConfigListener;

/**
 * This class does the necessary initialization to start 
 * background activities
 * 
 */
public class BackgroundStarter implements ConfigListener {

	/**
	 * Returns the name of this listener
	 */
	@Override
	public String getListenerName() {
		return unnamed.b.g("");
	}

	/**
	 * Default constructor
	 * 
	 */
	public BackgroundStarter() {
		// Register to receive notification on configuration change events
		if (isEnabled())
			ConfigChangeNotifier.getInstance().addListener(this);
	}

	private boolean isEnabled() {
		return System.getProperty("", unnamed.b.g("")).equals(unnamed.b.g(""));
	}
	
	/**
	 * Configuration change listener
	 */
	@Override
	public void configChanged(boolean start) {
		if (start)
			return;
		
		//
		// Check manager level license 
		//
		if (new LicenseChecker().checkLicense(true) < 3)
				return;

		if (isEnabled()) {
			Runnable startCIFS = new Runnable() {
				@Override
				public void run() {
					try {
						CifsManager.getInstance().testAllHolders();
						
					} catch (Throwable e) {
						LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage());
					}
				}
			};
			new Thread(startCIFS).start();
		}
	}
}
