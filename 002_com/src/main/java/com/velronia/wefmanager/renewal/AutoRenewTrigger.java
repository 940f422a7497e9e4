package com.velronia.wefmanager.renewal;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.events.ConfigChangeNotifier;
import com.velronia.core.util.events.ConfigListener;

import unnamed.StringDecoder;

/**
 *  Runs the license renewal check at most once per day. Otherwise, logs that 
 *  the tick is skipped. 
 */
public class AutoRenewTrigger implements ConfigListener {
	private static final String TAG = "AutoRenewTrigger";
	private static AutoRenewTrigger instance = null;
	
	/** Next scheduled renewal check*/
	long nextCheckTime;
	
	/**
	 * Constructor 
	 */
	private AutoRenewTrigger() {
		super();
		ConfigChangeNotifier.getInstance().addListener(this);
	}

	
	/** Return an instance of the object */
	public static AutoRenewTrigger getInstance() {
		if (instance == null)
			instance = new AutoRenewTrigger();
		
		return instance;
	}	

	
	/** 
	 * @return Name of the listener  
	 */
	@Override
	public String getListenerName() {
		return StringDecoder.decode("");
	}


	/** 
	 * Called by the scheduler on each tick 
	 */
	@Override
	public void configChanged(boolean debugEnabled) {
		if (debugEnabled) 
			return;

		try { 
			if (System.currentTimeMillis() < nextCheckTime) {
				// Not yet time for the next check 
				LoggingFW.log(10000, TAG, StringDecoder.decode(""));
				
				return;
			}
			LicenseRenewal license = new LicenseRenewal();
			
			if (!license.isAfterRenewHour())
				return;  				

			LoggingFW.log(10000, TAG, StringDecoder.decode(""));
			nextCheckTime = com.velronia.commons.util.TGlob.calculateMidnightTime(System.currentTimeMillis() + (24L * 60L * 60L * 1000L)); 

			int out = license.checkRenewal();
			LoggingFW.log(10000, TAG, StringDecoder.decode("") + out);			
		} catch (Throwable e) {
			// Do not want to mess up the automatic scheduler if something causes an exception 
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
}
