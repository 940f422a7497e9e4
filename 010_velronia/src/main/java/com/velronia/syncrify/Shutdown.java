/*
 * On shutdown, pings the database when the RDBMS delete-retention setting applies, then logs a job
 * summary and a final message.
 */
package com.velronia.syncrify;

import com.velronia.commons.database.DatabaseManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.JobRegistry;

import unnamed.StringDecoder;

/**
 * <p>This class will be invoked when the application is shutting down
 *
 */
public class Shutdown implements Runnable {

	@Override
	public void run() {
		boolean USES = false;
		
		// An unset value counts as true, so the ping is skipped only when the setting is
		// explicitly false.
		if ( AppConfig.getInstance().isConfigured( "UseRdbmsForDeleteRetension")) {
			USES = AppConfig.getInstance().getBooleanValue("UseRdbmsForDeleteRetension");
		} else {
			USES = true;
		}
		
		if (USES) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			DatabaseManager.getInstance().ping();
		}
		
		JobRegistry.getInstance().logJobSummary(StringDecoder.decode(""));
		
		LoggingFW.log(20000, this, StringDecoder.decode(""));
	}
}
