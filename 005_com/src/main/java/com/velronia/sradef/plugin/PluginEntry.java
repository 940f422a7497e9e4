/*
 * Holds one loaded plugin: PluginLoader sets the plugin name, lower-cased folder name, priority
 * and the already initialized Plugin instance, then keeps the entry in its list.
 */
package com.velronia.sradef.plugin;

/**
 * Class that represents a single loaded plugin. 
 */
public class PluginEntry  {

	private String pluginName;
	/**
	 * Stays 0 until setPriority is called; PluginLoader always sets it.
	 */
	private int priority = 0;
	
	/** Lower-case name of the plugin folder. */
	private String folderName;
	
	private Plugin plugin = null;

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	public String getPluginName() {
		return pluginName;
	}	
	
	public String getFolderName() {
		return folderName;
	}
	
	public void setPriority(int pri) {
		priority = pri;
	}	

	public int getPriority() {
		return priority;
	}
	
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
	
	public Plugin getPlugin() {
		return plugin;
	}	

	public void setPlugin(Plugin plugin) {
		this.plugin = plugin;
	}


}
