/*
 * Plain holder for a label plus active and secure flags, all set after construction. The booleans
 * start false and the label starts null.
 */
package com.velronia.wefmanager.branding;

public class ServerStatus  {
	private String label;
	private boolean active;
	private boolean secure;
	
	public void setLabel(String label) {
		this.label = label;
	}
	public void setActive(boolean active) {
		this.active = active;
	} 
	public String getLabel() {
		return label;
	}
	public boolean getActive() {
		return active;
	}
	
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	public boolean getSecure() {
		return secure;
	}
}
