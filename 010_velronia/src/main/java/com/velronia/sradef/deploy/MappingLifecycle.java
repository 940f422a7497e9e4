package com.velronia.sradef.deploy;

/*
 * Start and stop callbacks
 */
public interface MappingLifecycle {

	public void initialize();

	public void shutdown();
}
