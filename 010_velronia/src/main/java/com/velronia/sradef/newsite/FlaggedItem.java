package com.velronia.sradef.newsite;

public class FlaggedItem {

	protected boolean selected;
	protected String key;
	
	public void setSelected(boolean selected) {
	
	
		this.selected = selected;
	}

	public boolean isSelected() {
	
		return this.selected;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
	
	
		this.key = key;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
	
	
		return this.key;
	}
}
