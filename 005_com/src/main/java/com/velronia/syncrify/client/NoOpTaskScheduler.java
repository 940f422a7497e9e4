/*
 * Implements SettingsAccess with fixed answers: nothing is stored or removed, every check returns
 * false, getStringSetting returns null and getLongSetting returns 1, unlike the -1
 * WindowsTaskScheduling gives when a lookup fails.
 */
package com.velronia.syncrify.client;

public class NoOpTaskScheduler implements SettingsAccess {

	@Override
	public long getLongSetting(String profileName) {
		return 1L;
	}

	

	@Override
	public void removeSetting(String profileName) {

	}

	

	@Override
	public boolean hasSetting(String profileName) {
		return false;
	}

	

	@Override
	public void putSetting(String profileName) {

	}

	

	@Override
	public void loadFile(String string) {

	}

	

	@Override
	public boolean isConfigured() {
		return false;
	}

	

	@Override
	public boolean isSettingEnabled(String profileName) {
		return false;

	}

	@Override
	public String getStringSetting(String profileName) {
		return null;
	}

}
