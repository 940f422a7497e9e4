package com.velronia.smtpgateway.smtp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

/**
 * Background task that periodically flushes the SMTP queue.
 */
final class QueueFlusher implements Runnable {

	private QueueManager queue;

	QueueFlusher(QueueManager queue) {
		this.queue = queue;
	}

	/**
	 * Keep processing the queue indefinitely with a one-minute delay between sweeps.
	 */
	@Override
	public final void run() {
		LoggingFW.log(20000, this, "SMTP Queue thread successfully started");
		LoggingFW.log(10000, this, "--------------------------------------");
 	 	LoggingFW.log(10000, this, "SMTP Queue thread successfully started");

 	 	while (true) {

 	 		// --- Read the retry parameters each cycle so config changes take effect.
 	 		queue.retryInterval = AppConfig.getInstance().getLongValue("SmtpRetryInterval", 30);
 	 		queue.retryCount = AppConfig.getInstance().getLongValue("SmtpRetryCount", 30);
 	 		queue.ndrEnabled = AppConfig.getInstance().getBooleanValue("ndrEnabled");
 	 		LoggingFW.log(10000, this, "---------- Flusing SMTP queue -----------");
 	 		queue.flush();

 	 		try {
				Thread.sleep (1*60*1000);
			} catch (InterruptedException e) {}
 	 	}
	}
}
