/*
 * Holds one string key in a lazily created shared instance, stored through setKey and read back
 * through getKey.
 */
package com.velronia.sradef.util;

public class KeyHolder {
	
	private static KeyHolder instance = null;
	
	private String key;
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public static KeyHolder getInstance() {
		if (instance == null) {
			instance = new KeyHolder();
		}
		return instance;
	}
	
	public String getKey() {
		return key;
	}
	
	private KeyHolder() {
	}
	
	
}
