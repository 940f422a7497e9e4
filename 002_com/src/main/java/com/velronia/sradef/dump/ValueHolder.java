/*
 * Holds a current and a fallback UpdatableRecord. Current is null until set, and fallback starts
 * as a record built with null until replaced.
 */
package com.velronia.sradef.dump;

import com.velronia.sradef.records.UpdatableRecord;

public class ValueHolder {
	private UpdatableRecord current;
	private UpdatableRecord fallback;
	
	public ValueHolder() {
		fallback = new UpdatableRecord(null);
	}
	
	public UpdatableRecord getCurrent() {
		return current;
	}
	public void setFallback(UpdatableRecord fallback) {
		this.fallback = fallback;
	}
	public void setCurrent(UpdatableRecord current) {
		this.current = current;
	}
	public UpdatableRecord getFallback() {
		return fallback;
	}

}
