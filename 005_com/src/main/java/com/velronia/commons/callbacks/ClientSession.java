/*
 * Session contract offering name, description, status, path, priority, active and ready queries,
 * plus start, reset and close.
 */
package com.velronia.commons.callbacks;

public interface ClientSession {
	public String getName();
	public boolean isActive();
	public String getStatus();
	public void reset();
	public void close();
	public String getDescription();
	public void start();
	public boolean isReady();
	public String getPath();
	public int getPriority();
}
