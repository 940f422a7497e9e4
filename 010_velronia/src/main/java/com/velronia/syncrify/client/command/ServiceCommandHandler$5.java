package com.velronia.syncrify.client.command;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * This is occasionally run to handle cleanup operations, pending operations and to sync with the
 * server
 */
class ServiceCommandHandler$5 implements Runnable {

	final ServiceCommandHandler handler;

	private final int intervalMinutes;

	ServiceCommandHandler$5(ServiceCommandHandler serviceCommandHandler, int val) {
		this.handler = serviceCommandHandler;
		this.intervalMinutes = val;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(60000L * intervalMinutes);
			} catch (InterruptedException e) {
				// No worries
			}
			if (handler.stopped) {
				return;
			}
			LoggingFW.log(10000, ServiceCommandHandler.logSource, unnamed.G.L(""));
			try {

				handler.runPeriodicTasks();
				handler.runCount++;
			} catch (Throwable t) {
				LoggingFW.log(40000, this, t.getMessage());
			}
		}
	}
}
