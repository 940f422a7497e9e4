/*
 * A Runnable that logs and pings the database when the retention setting is unset or true, then
 * logs the registered sessions and a closing entry.
 */
package com.velronia.syncrify;

import com.velronia.commons.database.DatabaseManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.SessionRegistry;

import unnamed.StringDecoder;

/***
 * Executed on shutdown before the server exits.
 */
public class Shutdown implements Runnable{

	@Override
	public void run() {
		// A missing key counts as true, so the database step runs by default.
		boolean shouldCleanup = (AppConfig.getInstance().isConfigured("UseRdbmsForDeleteRetension") ? AppConfig.getInstance().getBooleanValue("UseRdbmsForDeleteRetension") : true);
		if(shouldCleanup){
			LoggingFW.log(20000,this, StringDecoder.decode("")); 
			DatabaseManager.getInstance().ping();
		}
		
		// Runs whatever the flag's value.
		SessionRegistry.getInstance().logSessions(StringDecoder.decode("")); 
		LoggingFW.log(20000, this, StringDecoder.decode("")); 
		
	}
	
}
