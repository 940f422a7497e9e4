package com.velronia.sradef.settings;

/**
 * A label together with a flag telling whether it is enabled.
 */
public class LabeledToggle {

	/**
	 * Status whether this label is enabled or disabled
	 */
	protected boolean enabled;
	/**
	 * Label text
	 */
	protected String label;

	/**
	 * Is this label enabled or disabled.
	 * 
	 * @return Returns <code>true</code> if enabled, <code>false</code> otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Set the label to the specified value
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}	
	
	/**
	 * Set the enabled status.
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Retrieve the associated label
	 * 
	 * @return Label text
	 */
	public String getLabel() {
		return label;
	}
}
