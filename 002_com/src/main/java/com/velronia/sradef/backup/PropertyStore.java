package com.velronia.sradef.backup;

import com.velronia.sradef.settings.SettingsRegistry;

/**
 * The values a page's property tags are replaced with: the server's settings of the same name.
 */
public class PropertyStore {
	private static final PropertyStore instance = new PropertyStore();

	public static PropertyStore getInstance() {
		return instance;
	}

	/** The setting named by the tag, or an empty text when none is set. */
	public String getProperty(String tag) {
		return SettingsRegistry.getInstance().getValueOr(tag, "");
	}
}
