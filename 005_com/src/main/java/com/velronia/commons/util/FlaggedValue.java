package com.velronia.commons.util;

/**
 * A value which can be flagged.
 */
public class FlaggedValue extends FolderSummary {

	private boolean myFlag;

	public boolean isEnabled() {
		return myFlag;
	}

	public void setEnabled(boolean enabled) {
		this.myFlag = enabled;
	}

	public FlaggedValue(int count, long lastSeen) {
		super(count, lastSeen);
	}
}
