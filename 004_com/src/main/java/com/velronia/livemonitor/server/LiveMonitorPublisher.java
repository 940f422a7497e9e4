/*
 * Supplies the status snapshot for one servlet request to whichever caller holds the
 * implementation.
 */
package com.velronia.livemonitor.server;

import com.velronia.livemonitor.shared.LiveMonStatusHolder;

import javax.servlet.http.HttpServletRequest;

public interface LiveMonitorPublisher {
	
	public LiveMonStatusHolder getMessageHolder(HttpServletRequest req);

}
