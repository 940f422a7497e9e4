/*
 * Holds the name and enabled flag shared by plugin settings, in protected fields that subclasses
 * can use.
 */
package com.velronia.syncrify.client.plugin;

public class PluginSettings {

	protected String name 		= null;
	protected boolean enabled 	= false;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isEnabled() {
		return enabled;
	}	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}	
}
