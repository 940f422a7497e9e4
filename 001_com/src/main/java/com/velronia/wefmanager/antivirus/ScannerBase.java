/*
 * Shared name and enabled state for scanners. Subclasses assign the protected fields directly, and
 * enabled defaults to false.
 */
package com.velronia.wefmanager.antivirus;

public class ScannerBase {

	protected String name; // Name of the type of scanner
	protected boolean enabled;
	
	public String getName(){
		return name;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setName(String name) {
		this.name = name;
	}
}
