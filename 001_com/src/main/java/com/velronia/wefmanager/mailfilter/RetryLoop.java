package com.velronia.wefmanager.mailfilter;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

/**
 * The main loop for processing the spool directory.
 */
class RetryLoop implements Runnable {

	final MailSpool spool;

  	/**
  	 * @param instance	The spool whose folder is processed
  	 */
  	RetryLoop (MailSpool instance) {
  		this.spool = instance;
  	}
  	
   /* (non-Javadoc)
    * @see java.lang.Runnable#run()
    */
   @Override
   public void run() {
   	LoggingFW.log(20000, this, StringDecoder.decode(""));
  		LoggingFW.log(10000, this, StringDecoder.decode("")); //$NON-NLS-1$
  		LoggingFW.log(10000, this, StringDecoder.decode("")); //$NON-NLS-1$
  		while (true) {
			spool.retryIntervalMinutes = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 30);
			spool.maxAttempts = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 30);
			spool.sendFailureNotices = !AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
			LoggingFW.log( 10000, this, 
				StringDecoder.decode("")); //$NON-NLS-1$
	  		spool.processSpoolFiles();
	  		try { 
	  			Thread.sleep(60000L); 
	  			} 
	  		catch (InterruptedException consume) { 
	  			// consume the exception
	  		}
  		}
   }//run
}
