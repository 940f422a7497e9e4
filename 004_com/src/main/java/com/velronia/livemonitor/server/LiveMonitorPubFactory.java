/*
 * Lazily created single instance holding the publisher for status requests, which starts as
 * DefaultLiveMonitorPublisher; setThePublisher replaces it for all later getThePublisher callers.
 */
package com.velronia.livemonitor.server;

public class LiveMonitorPubFactory {

	private LiveMonitorPublisher publisher = new DefaultLiveMonitorPublisher();
	
	public LiveMonitorPublisher getThePublisher() {
		return publisher;
	}
	
	private static LiveMonitorPubFactory instance = null;
	public static LiveMonitorPubFactory getInstance() {
		if (instance == null)
			instance = new LiveMonitorPubFactory();
		
		return instance;
	}

	public void setThePublisher(LiveMonitorPublisher thePublisher) {
		this.publisher = thePublisher;
	}
		
	private LiveMonitorPubFactory() {
	}
	
	
	
}
