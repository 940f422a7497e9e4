/*
 * Holds email notification settings that the constructor reads once from a JSON file and
 * saveSettings writes back to that same file. Both steps locate the file through getSettingsFile,
 * so a subclass can redirect loading and saving together by overriding it. Setters change only the
 * in-memory values until saveSettings is called.
 */
package com.velronia.sradef.settings;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.JsonResponse;
import com.velronia.xml.LicenseBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

/**
 * Email settings that are loaded from and saved to a settings file.
 */
public class EmailSettings {
	/**
	 * Reading and writing share these keys, so renaming one changes both the file format and what
	 * older files yield.
	 */
	private static final String PORT_KEY = "port";
    private static final String EXTRA_TEXT_KEY = "";
    private static final String INTERVAL_KEY = "";
    private static final String EXTRA_SETTING_KEY = "";
    private static final String NOTIFY_EMAIL_KEY = "nEmail";
	private static final String ENABLED_KEY = "enabled";
    private static final String BOUNDARY_KEY = "boundary";
    /**
     * Until a file is loaded, boundary is true, the other flags are false, interval and port are
     * 0, and the strings are null.
     */
    private boolean boundary = true;
	private boolean enabled;
	private String notifyEmail;
	private String extraText;
	private String extraSetting;
	private long interval;
	private int port;
	private boolean loaded;

	/**
	 * Loads the settings from the settings file
	 */
	protected boolean loadSettings() {
		File settingsFile = getSettingsFile();
		// A missing file returns false, and every field keeps its default.
		if(!settingsFile.exists()) return false;
		FileInputStream is;
		try {
			is = new FileInputStream(settingsFile);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+settingsFile+StringDecoder.decode("")+e.getMessage());
			return false;
		}
		// If the JSON is invalid, no field is assigned and false is returned.
		JsonResponse json = new JsonResponse(is);
		if (json.isValid()) {
			// A flag is true only when its stored text equals the decoded literal. Any other text
			// gives false.
			boundary = json.getString(BOUNDARY_KEY).equals(StringDecoder.decode(""));
			enabled = json.getString(ENABLED_KEY).equals(StringDecoder.decode(""));
			extraText = json.getString(EXTRA_TEXT_KEY);
			// 0 is passed to FileUtils as the default for interval, and again for port below.
			interval = FileUtils.parseLong(json.getString(INTERVAL_KEY),0);
			notifyEmail = json.getString(NOTIFY_EMAIL_KEY);
			port = FileUtils.toInt(json.getString(PORT_KEY),0);
			extraSetting = json.getString(EXTRA_SETTING_KEY);
			return true;
		}
		return false;
	}

	public EmailSettings() {
		// loaded records whether loading succeeded. On failure, notifyEmail starts as an empty
		// string rather than null.
		loaded = loadSettings();
		if(!loaded) {
			notifyEmail = "";
		}
	}

	/**
	 * All seven values are written, defaults included, and the save result is returned. loaded is
	 * not changed.
	 */
	public boolean saveSettings() {
		File f = getSettingsFile();
		LicenseBuilder lb = new LicenseBuilder(StringDecoder.decode(""));
		lb.putBoolean(BOUNDARY_KEY,boundary);
		lb.putBoolean(ENABLED_KEY, enabled);
		lb.putString(EXTRA_TEXT_KEY, extraText);
		lb.putLong(INTERVAL_KEY, interval);
		lb.putString(NOTIFY_EMAIL_KEY, notifyEmail);
		lb.putInt(PORT_KEY, port);
		lb.putString(EXTRA_SETTING_KEY, extraSetting);
		return lb.save(f);
	}
	/**
	 * Override this method to store the settings in a different file.
	 * @return The settings file
	 */
	protected File getSettingsFile() {
		return new File(ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode(""));
	}
	
	public boolean isBoundary() {
		return boundary;
	}

	public void setBoundary(boolean boundary) {
		this.boundary = boundary;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getNotifyEmail() {
		return notifyEmail;
	}

	public void setNotifyEmail(String notifyEmail) {
		this.notifyEmail = notifyEmail;
	}

	public String getExtraText() {
		return extraText;
	}

	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}

	public long getInterval() {
	    return interval;
	}

	public void setInterval(long interval) {
        this.interval = interval;
    }
	public String getExtraSetting() {
		return extraSetting;
	}

	public void setExtraSetting(String extraSetting) {
		this.extraSetting = extraSetting;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * This reflects only the load done in the constructor. A later save does not set it.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	
}
