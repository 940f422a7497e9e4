package com.velronia.sradef.util;

public class LicenseHolder {

	private String currentValue;
	private static LicenseHolder instance = null;
	
	public String getCurrentValue() {
		return currentValue;
	}

	private LicenseHolder() {
		
	}

	public static LicenseHolder getInstance() {
		if ( instance == null ) {
			instance = new LicenseHolder();
		}
		return instance;
	}

	public void setCurrentValue(String newValue) {
		currentValue = newValue;
	}

}
