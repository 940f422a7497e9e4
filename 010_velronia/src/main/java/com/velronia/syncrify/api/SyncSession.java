/*
 * Contract for a session that looks up and processes sync profiles and is then closed.
 */
package com.velronia.syncrify.api;

public interface SyncSession {

	public String lookupFile(SyncProfile profile);

	public void processItem(SyncProfile item);
	
	public void close();
}
