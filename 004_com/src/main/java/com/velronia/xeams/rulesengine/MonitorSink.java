/*
 * Receiver of EngineMonitor reports, with an active flag and failure count.
 */
package com.velronia.xeams.rulesengine;

public interface MonitorSink {
	public boolean isActive();
	public void setActive(boolean f);
	public void report( EngineMonitor monitor );
	public int getFailureCount();
}
