/*
 * Holds a label, a target, a size and an enabled flag; both constructors leave the entry enabled,
 * and compareTo builds its sort key from the flag and the label.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * 
 * Named entry consists of a label and a target. Entries sort by their
 * enabled state first and then by label, ignoring case.
 *
 */
public class NamedEntry implements Serializable, Comparable<NamedEntry>  {
	protected String label;
	protected String target;
	protected int size;
	protected boolean enabled = true;
	
	public void setSize(int size) {
		this.size = size;
	}
	public String getLabel() {
		return label;
	}
	public NamedEntry() {	
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	
	@Override
	public int compareTo(NamedEntry o) {
		// Each side's key is a prefix chosen by its enabled flag followed by its label, and the
		// keys are compared ignoring case; a null label joins as the text null, while a null
		// argument fails at o.isEnabled().
		String first = isEnabled() ? unnamed.b.g("") : unnamed.b.g("");
		String second = o.isEnabled() ? unnamed.b.g("") : unnamed.b.g("");
		first += label;
		second += o.label;
		return first.compareToIgnoreCase(second);
	}
	public String getTarget() {
		return target;
	}
	public NamedEntry(String label, String target) {
		this.label = label;
		this.target = target;
		this.enabled = true;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public int getSize() {
		return size;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
