package com.velronia.tipsntricks;

/**
 * Value with an optional expiry time.
 */
public class ExpirableValue {
	protected String key;
	protected int slot;
	/** Time, as given by System.currentTimeMillis() when the entry expires; 0 means it never expires */
	protected long expiresAt;
	protected String value;

	public String getValue() {
		return value;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return key;
	}
	public boolean isExpired() {
		if (expiresAt == 0)
			return false;
		
		if (expiresAt < System.currentTimeMillis())
			return true;
		else
			return false;
	}
	public long getExpiresAt() {
		return expiresAt;
	}
	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}
	public int getSlot() {
		return slot;
	}
	public void setValue(String value) {
		this.value = value;
	}

}
