/*
 * Callback that receives indexed settings, with one method for strings and one for ints.
 */
package com.velronia.commons.callback;

public interface SettingListener {
	void onStringSetting(int index, String value);
	void onIntSetting(int index, int value);
}
