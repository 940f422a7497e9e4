package com.velronia.sradef.menu;

/**
 * This class represents an item that has a label and enabled properties
 */
public class NamedItem {

	protected String label;

	protected boolean enabled;

	/**
	 * @return the label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * @param string
	 *            the label to set
	 */
	public void setLabel(String string) {
		this.label = string;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

}
