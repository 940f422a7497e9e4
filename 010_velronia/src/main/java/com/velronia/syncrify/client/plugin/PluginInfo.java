package com.velronia.syncrify.client.plugin;

/**
 * Holds a plugin's name and whether it is enabled.
 */
public class PluginInfo {
	protected String name;
	protected boolean enabled;
	public String getName() {
		return name;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setName(String name) {
		this.name = name;
	}
}
