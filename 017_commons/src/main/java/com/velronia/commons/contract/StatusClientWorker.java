package com.velronia.commons.contract;

/**
 * Serves one client connection of a StatusServer; startWorking runs the exchange.
 */
public interface StatusClientWorker {
	public void startWorking();
}
