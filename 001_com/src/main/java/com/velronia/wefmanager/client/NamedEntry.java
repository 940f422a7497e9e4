package com.velronia.wefmanager.client;

/**
 * Mutable holder for a label, a path, an integer priority and an enabled flag. The constructor
 * sets the first three and always starts the entry disabled, so enabling needs an explicit
 * setEnabled call. No ordering by priority happens here.
 */
public class NamedEntry {
	private String label;
	private String path;
	private boolean enabled;
	private int priority;

	public NamedEntry(String label, String path, int priority) {
		this.label = label;
		this.path = path;
		this.priority = priority;
		this.enabled = false;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLabel() {
		return label;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getPath() {
		return path;
	}

}
