/*
 * Asynchronous calls for the monitor's column names and status holder; each result, or failure,
 * reaches the given callback instead of returning.
 */
package com.velronia.livemonitor.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.velronia.livemonitor.shared.LiveMonStatusHolder;

/**
 * The client-side counterpart of <code>LiveMonitorService</code>.
 */
public interface LiveMonitorServiceAsync {
	void getColumnNames(AsyncCallback<String[]> callback) throws IllegalArgumentException;

	void getMessageHolder(AsyncCallback<LiveMonStatusHolder> callback);
}
