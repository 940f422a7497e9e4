/*
 * Holds the enabled flag and display name that the provider classes share; each provider sets both
 * in its constructors and meets those ScanProvider methods through this class.
 */
package com.velronia.wefmanager.antivirus;

public class ProviderBase {
	protected boolean enabled;
	protected String displayName;
	
	public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
