package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.contract.DefaultSyncManager;
import com.velronia.syncrify.contract.SyncManager;

import unnamed.StringDecoder;

/**
 * Used to create a <code>SyncManager</code> based on the AppConfig setting
 */
public class SyncManagerFactory {
	private static final String CLASS_NAME = "com.velronia.syncrify.util.P";
	
	/**
	 * Creates a concrete <code>SyncManager</code> instance selected in AppConfig.
	 *  
	 * @return the new SyncManager, or null if it could not be created
	 */
	public static SyncManager createSyncManager() {
		String value = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
		
		if ( value == null || (value.trim().length() == 0 )) {
			value = DefaultSyncManager.class.getName();
		}
		
		try {
			return (SyncManager) Class.forName(value).newInstance();
		} catch (InstantiationException e) {
			LoggingFW.log(40000, CLASS_NAME, StringDecoder.decode("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, CLASS_NAME, StringDecoder.decode("") + e.getMessage());
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, CLASS_NAME, StringDecoder.decode("") + e.getMessage());
		}
		
		return null;
	}	
	
}
