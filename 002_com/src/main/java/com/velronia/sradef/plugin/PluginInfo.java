/*
 * Mutable holder that pairs a loaded Plugin instance with its name, description and sort order.
 * PluginManager fills one of these for each plugin it loads and keeps it in its list.
 */
package com.velronia.sradef.plugin;

public class PluginInfo {
	private String name;
	private String description;
	private Plugin plugin;
	private int order;
	public void setName(String name) {
		this.name = name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setPlugin(Plugin plugin) {
		this.plugin = plugin;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public Plugin getPlugin() {
		return plugin;
	}
	public int getOrder() {
		return order;
	}
	
}
