package com.velronia.syncrify.client.command;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * This thread periodically runs the file cleanup of the handler until it is stopped.
 */
class ServiceCommandHandler$1 implements Runnable {

	final ServiceCommandHandler handler;

	ServiceCommandHandler$1(ServiceCommandHandler serviceCommandHandler) {
		this.handler = serviceCommandHandler;
	}

	/**
	 * Every 5 seconds run the file cleanup
	 */
	@Override
	public void run() {
		long c = 0;
		while (true) {
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				// No worries
			}
			if (handler.stopped) {
				return;
			}
			if (LoggingFW.isDebugEnabled(ServiceCommandHandler.logSource) && c % 20 == 0) {
				LoggingFW.log(10000, ServiceCommandHandler.logSource, unnamed.G.L(""));
				c++;
			}
			try {
				handler.runFileCleanup();
			} catch (Throwable t) {
				LoggingFW.log(40000, this, t.getMessage());
			}
		}
	}
}
