/*
 * Holds the name and enabled flag that subclasses assign in their constructors; its getters
 * satisfy Scanner2 for them.
 */
package com.velronia.wefmanager.antivirus;

public class ScannerBase {
	protected String name;
	protected boolean enabled;
	public String getName2() {
		return name;
	}
	public boolean getEnabled() {
		return enabled;
	}
	
	public void setName(String string) {
		name = string;
		
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
