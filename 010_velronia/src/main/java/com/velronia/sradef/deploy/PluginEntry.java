/*
 * Holds one loaded plug-in record: its handler instance plus name, description and priority.
 * PluginLoader fills it with the configured name, the lowercased folder name and the parsed index.
 */
package com.velronia.sradef.deploy;

public class PluginEntry {

	private int priority;
	private String name;
	private String description;
	private Plugin handler;
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int a) {
		priority = a;
	}

	public Plugin getHandler() {
		return handler;
	}
	
	public String getName() {
		return name;
	}
	
	public void setHandler(Plugin a) {
		handler = a;
	}
	
	public void setDescription(String a) {
		description = a;
	}
	
	public void setName(String a) {
		name = a;
	}
	
	public String getDescription() {
		return description;
	}
}
