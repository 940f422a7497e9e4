/*
 * Plain holder for one fetch option's flags and strings, filled through setters. Nothing here
 * checks or links the fields, and the strings stay null and the flags false until they are set.
 */
package com.velronia.commons.util.net.imap.server;

class ImapFetchOptions {

	
	public static final int MODE_PLAIN = 1;
	public static final int MODE_SECURE = 2;
	
	
	private boolean active;
	private String section;
	private String pattern;
	private String label;
	
	/**
	 * Independent of active; only setSelected changes it.
	 */
	private boolean selected;
	
	
	public ImapFetchOptions() {		        
    }

	
	/**
	 * Indicates if this fetch option is the selected or not
	 */
	public boolean isSelected() {
	    return selected;
    }	
	
	
	public boolean isActive() {
	    return active;
    }
	
	
	public void setActive(boolean active) {
	    this.active = active;
    }
	
	public void setSection(String section) {
	    this.section = section;
    }

	
	public String getPattern() {
	    return pattern;
    }

	
	public void setPattern(String pattern) {
	    this.pattern = pattern;
    }
	
	
	public String getSection() {
		return section;
	}

	
	/**
	 * Reads the same field as isActive, so setActive controls both.
	 */
	public boolean isEnabled() {
	    return active;
    }

	
	public void setLabel(String label) {
	    this.label = label;
    }

	
	public void setSelected(boolean selected) {
	    this.selected = selected;
    }

	
	public String getLabel() {
	    return label;
    }
	
}
