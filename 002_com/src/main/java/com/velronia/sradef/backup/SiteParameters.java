package com.velronia.sradef.backup;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.crypto.AppCheckedException;
import com.velronia.sradef.settings.SettingsRegistry;

import javax.servlet.http.HttpServletRequest;

/**
 * The page properties the settings page shows and changes: the server's settings that PropertyStore hands to
 * the pages' property tags.
 */
public class SiteParameters {
	private static final SiteParameters instance = new SiteParameters();

	public static SiteParameters getInstance() {
		return instance;
	}

	/** The property's current value (empty when it is not set). */
	public String resolveValue(HttpServletRequest request, String name) {
		return name == null ? "" : PropertyStore.getInstance().getProperty(name);
	}

	/** Stores the property's new value for the site's pages and saves the settings. */
	public boolean saveValue(String siteId, String value, String name) {
		try {
			SettingsRegistry.getInstance().updateValue(name, value == null ? "" : value);
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this, siteId + ": " + e.getMessage());
			return false;
		}
		return SettingsRegistry.getInstance().save();
	}

	/** Where to go after a save: the page that posted the form, or nothing (the caller then shows its message). */
	public String getRedirectUrl(HttpServletRequest request, String postUrl) {
		return postUrl == null ? "" : postUrl.trim();
	}
}
