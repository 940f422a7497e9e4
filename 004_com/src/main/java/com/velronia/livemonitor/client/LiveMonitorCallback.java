/*
 * Receives the result of each poll and passes a successful status to the LiveMonitor that owns the
 * timer.
 */
package com.velronia.livemonitor.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.velronia.livemonitor.shared.LiveMonStatusHolder;

class LiveMonitorCallback implements AsyncCallback<LiveMonStatusHolder>{

	final LiveMonitorTimer timer;

	LiveMonitorCallback(LiveMonitorTimer timer) {
		this.timer = timer;
	}

	/**
	 * Failures are dropped, and the repeating timer simply polls again on its next tick.
	 */
	@Override
	public void onFailure(Throwable caught) {
	}

	@Override
	public void onSuccess(LiveMonStatusHolder holder) {
		timer.liveMonitor.onStatusReceived(holder);
	}

}
