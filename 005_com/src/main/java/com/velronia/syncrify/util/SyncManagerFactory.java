/*
 * Creates a new SyncManager on each call by using reflection to instantiate the class named in the
 * application config, or DefaultSyncManager when that setting is null or blank.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.contract.DefaultSyncManager;
import com.velronia.syncrify.contract.SyncManager;

public class SyncManagerFactory {

	private static final String LOG_SOURCE = "com.velronia.syncrify.util.s";

	public static SyncManager createSyncManager() {
		String className = AppConfig.getInstance().getStringValue(unnamed.F.c(""));

		if( className == null || className.trim().length() == 0 ) {
			className = DefaultSyncManager.class.getName();
		}

		try {
			Class<?> c = Class.forName(className);
			// Needs an accessible no-argument constructor. A class that is not a SyncManager
			// throws ClassCastException, which is not caught here.
			return (SyncManager)c.newInstance();
		} catch (InstantiationException ex) {
			LoggingFW.log(40000, LOG_SOURCE, unnamed.F.c("") + ex.getMessage());
		} catch (IllegalAccessException ex) {
			LoggingFW.log(40000, LOG_SOURCE, unnamed.F.c("") + ex.getMessage());
		} catch (ClassNotFoundException ex) {
			LoggingFW.log(40000, LOG_SOURCE, unnamed.F.c("") + ex.getMessage());
		}

		// Reached only after one of the three caught failures, so callers must handle null.
		return null;
	}
}
