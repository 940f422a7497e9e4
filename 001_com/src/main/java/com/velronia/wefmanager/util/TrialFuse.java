package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.prefs.Preferences;

public class TrialFuse {
	
	private static final String PREF_KEY = FileUtil.resolveString(unnamed.I.C(""));
	
	/**
	 * Keeps the stored fuse value no later than the timestamp kept in the user preferences.
	 */
	private void updateFuse() {
		
		try {
			long fuseExpiry = Long.parseLong(AppConfig.getInstance().getStringValue("fuse", unnamed.I.C("")));
            long ts = readTimestamp();
            
			// An unset fuse gets the current time
			if (fuseExpiry == -1) {
				if ( !AppConfig.getInstance().setConfigValue("fuse", String.valueOf(System.currentTimeMillis())) )
					  AppConfig.getInstance().addConfigValue("fuse", String.valueOf(System.currentTimeMillis()), (short) 2);
				AppConfig.getInstance().saveConfig();
			}
			
			if ( fuseExpiry <= ts )
				return;
			
			if ( !AppConfig.getInstance().setConfigValue("fuse", String.valueOf(ts)) )
				  AppConfig.getInstance().addConfigValue("fuse", String.valueOf(ts), (short) 2);
			AppConfig.getInstance().saveConfig();

		}catch (InvalidInputException e) {
			LoggingFW.log(40000, this, unnamed.I.C(""));
		}
	}

	public TrialFuse() {
		updateFuse();	
	}

	/**
	 * Marks the trial: records its start where none is stored and keeps the stored start no later than the
	 * preference timestamp, as the constructor does; it never moves the start later.
	 */
	public void mark() {
		updateFuse();
	}

	public void recordTimestamp() {
		Preferences.userRoot().put(PREF_KEY, String.valueOf(System.currentTimeMillis()) );
	}
	
	/**
	 * Returns the stored timestamp, storing the current time if none exists yet.
	 */
	private long readTimestamp() {
	    Preferences p = Preferences.userRoot();
	    String value = p.get(PREF_KEY, "0");

	    String now = String.valueOf(System.currentTimeMillis());
	    try {
	    	if (value != null && !value.equals("0"))
	    		return Long.parseLong(value);
	        p.put(PREF_KEY, now);
	    	return Long.parseLong(now);
	    }catch (Exception e) {
			return System.currentTimeMillis();
		}
	}

}
