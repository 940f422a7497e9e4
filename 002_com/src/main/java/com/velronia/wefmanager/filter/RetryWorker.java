package com.velronia.wefmanager.filter;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.commons.util.logging.LoggingFW;
class RetryWorker implements Runnable{

	final RetryQueue qq;
	@Override
	public void run() {
		LoggingFW.log(20000, this, unnamed.b.g(""));
		
	
		LoggingFW.log(10000, this, unnamed.b.g(""));

		LoggingFW.log(10000, this, unnamed.b.g(""));

		
		while(true){	// Infinitive loop...
			// Reload the settings before each pass
			this.qq.maxAgeMinutes = SettingsRegistry.getInstance().getLongWithDefault(unnamed.b.g(""), 30);
			this.qq.maxRetries  = SettingsRegistry.getInstance().getLongWithDefault(unnamed.b.g(""), 30);
			
			this.qq.keepFailed = ! SettingsRegistry.getInstance().getBoolean(unnamed.b.g(""));
			
			
			LoggingFW.log(10000, this, unnamed.b.g(""));
			this.qq.processQueue();
			
			// Process queue once a minute
			try {
				Thread.sleep(60000);		// sleep a minute
			} catch (InterruptedException e) {}		// Ignore this exception
		}
	
	}


	/**
	 * Creates a worker for the given retry queue.
	 *  
	 * @param q
	 */
	RetryWorker(RetryQueue q){
		this.qq = q;
	}
	
	}
