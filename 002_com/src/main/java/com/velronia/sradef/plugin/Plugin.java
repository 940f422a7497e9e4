package com.velronia.sradef.plugin;

/**
 * Implemented by all plugins.
 */
public interface Plugin {
	/**
	 * Called once the plugin class has been loaded.
	 */
	public void init();
	
	public void destroy();
}
