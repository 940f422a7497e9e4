/*
 * SettingsAccess with no stored settings: writes, removes and loads do nothing, and every read
 * reports absence, with -1 for longs, null for strings and false for flags and isConfigured.
 */
package com.velronia.syncrify.client;

public class NullClientSettings implements SettingsAccess {

	@Override
	public void putSetting(String key) {
	}

	@Override
	public long getLongSetting(String key) {
		return -1;
	}

	@Override
	public boolean isConfigured() {
		return false;
	}

	@Override
	public void removeSetting(String key) {
	}

	@Override
	public boolean isSettingEnabled(String key) {
		return false;
	}

	@Override
	public boolean hasSetting(String key) {
		return false;
	}

	@Override
	public String getStringSetting(String key) {
		return null;
	}

	@Override
	public void loadFile(String key) {
	}

}
