package com.velronia.syncrify.client;

import com.velronia.commons.util.PlatformDetector;

/**
 * Provides the scheduling module that is specific to the underlying platform.
 */
public class BackupSchedulerFactory {

	
	public static SettingsAccess createEngine() {
		if(PlatformDetector.isOsFamilyA())
			
			return new WindowsTaskScheduling();
		else if(PlatformDetector.isOsFamilyC() || PlatformDetector.isOsFamilyD())
			return new NullClientSettings();
		
		else if (PlatformDetector.isOsFamilyB())
			return new MacScheduleHandler();
		else
			return new NoOpTaskScheduler();
	

	}
	


}
