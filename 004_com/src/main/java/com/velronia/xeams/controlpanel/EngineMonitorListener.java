/*
 * Receives EngineMonitor status objects; ClientConnectionHandler calls updateStatus once for each
 * such object it reads from a socket.
 */
package com.velronia.xeams.controlpanel;

import com.velronia.xeams.rulesengine.EngineMonitor;

public interface EngineMonitorListener {

	public void updateStatus(EngineMonitor stats);

}
