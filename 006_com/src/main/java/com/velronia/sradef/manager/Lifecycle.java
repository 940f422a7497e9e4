/*
 * Contract for loaded plugin objects; PluginLoader calls start right after instantiation.
 */
package com.velronia.sradef.manager;

public interface Lifecycle {

	public void start();
	
	public void stop();
	
}
