package com.velronia.sradef.plugin;

/**
 * Interface implemented by the plug-ins that are loaded by PluginLoader.
 */
public interface Plugin {

	/** Shutdown the plugin */
	void shutdown();

	/** Initialize the plugin; called right after it has been instantiated */
	void initialize();
}
