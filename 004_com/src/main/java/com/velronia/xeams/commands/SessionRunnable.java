/*
 * Runs a SmtpProxyHandler session on a thread, raising the shared active-session count under the
 * handler's lock and lowering it afterwards, even when handleConnection throws and is logged.
 */
package com.velronia.xeams.commands;

import com.velronia.commons.util.logging.LoggingFW;

class SessionRunnable implements Runnable {

	@Override
	public void run() {

		synchronized (owner.counterLock) {
			SmtpProxyHandler.activeSessions++;
		}

		try {
			owner.handleConnection();
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}

		synchronized (owner.counterLock) {
			SmtpProxyHandler.activeSessions--;
		}
	}


	SessionRunnable(final SmtpProxyHandler smtpProxyHandler) {
		owner = smtpProxyHandler;
	}

	final SmtpProxyHandler owner;

}
