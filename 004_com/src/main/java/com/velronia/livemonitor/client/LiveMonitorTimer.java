/*
 * On each tick, sends one status request whose callback routes the reply back to the owning
 * LiveMonitor.
 */
package com.velronia.livemonitor.client;

import com.google.gwt.user.client.Timer;

class LiveMonitorTimer extends Timer {
	
	final LiveMonitor liveMonitor; 

	LiveMonitorTimer (final LiveMonitor liveMonitor) {
		this.liveMonitor = liveMonitor;
	}

	@Override
	public void run() {
		
		liveMonitor.service.getMessageHolder(new LiveMonitorCallback(this));
	}

}
