/*
 * Mutable holder of a name and a configured flag; both fields are protected, so subclasses such as
 * Item read and write them directly.
 */
package com.velronia.sradef.draft;

public class BaseItem {
	protected String name;
	protected boolean configured;
	public String getName() {
		return name;
	}
	public boolean isConfigured() {
		return configured;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

}
