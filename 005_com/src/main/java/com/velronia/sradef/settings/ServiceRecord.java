/*
 * Describes a service as a labeled, enableable entry inherited from LabeledToggle, adding a
 * description, running and debug flags, a retry count, a count and an attached class loader, all
 * plain fields set and read by accessors.
 */
package com.velronia.sradef.settings;

import com.velronia.commons.util.classloader.SourceClassLoader;

public class ServiceRecord extends LabeledToggle {
	private String	description;
	private boolean	running;
	private int		retryCount;
	private SourceClassLoader	config	= null;
	private int count;
	private boolean debug;

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getCount() {
		return count;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Returns the description as is, so it is null until setDescription is called.
	 */
	@Override
	public String toString() {
		return description;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public String getLabel() {
		return label;
	}

	/**
	 * Any text Integer.parseInt rejects, such as "12a", an empty string or null, sets the count to
	 * 0 instead of throwing.
	 */
	public void setCount(String count) {
		try {
			this.count = Integer.parseInt(count);
		}
		catch (NumberFormatException nfe) {
			this.count = 0;
		}
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isDebug() {
		return debug;
	}

	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setConfig(SourceClassLoader config) {
		this.config = config;
	}

	public SourceClassLoader getConfig() {
		return config;
	}

}
