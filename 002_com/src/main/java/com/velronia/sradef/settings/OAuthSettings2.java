/*
 * Keeps OAuth client settings in a lazily created singleton that loads once from a JSON file in
 * the server home directory. The client secret goes through getSecret and putSecret, while the
 * other values are plain strings and a boolean. Setters change only memory until saveSettings
 * writes every field back to the same file.
 */
package com.velronia.sradef.settings;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.JsonResponse;
import com.velronia.xml.LicenseBuilder;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class OAuthSettings2 {
	private static final String CLIENT_SECRET_KEY = "ClientSecret";
    private static final String SERVER_URL_KEY = "OAuthServerUrl";
    private static final String ENABLED_KEY = "Enabled";
    private static final String CLIENT_ID_KEY = "ClientID";
    private static OAuthSettings2 instance = null;
	private String serverUrl;
	private String clientId;
	private boolean enabled;
    private String clientSecret;
	
	private void loadSettings() {
		File settingsFile = getSettingsFile();
		// A missing file leaves enabled false and the URL, client id and secret null.
		if(!settingsFile.exists()) {
			enabled = false;
			return;
		}
		try {
			String rawData = FileUtils.readFileAsString(settingsFile);
            JsonResponse json = new JsonResponse(rawData);
			applySettings(json);
		} catch (IOException e) {
			// A read failure is only logged, so the fields keep their defaults.
			LoggingFW.log(40000, this, StringDecoder.decode("")+settingsFile+StringDecoder.decode(""));
			return;
		}

	}
	private void applySettings(JsonResponse json) {
        serverUrl = json.getString(SERVER_URL_KEY);
        clientId = json.getString(CLIENT_ID_KEY);
        // The secret is read with getSecret to match the putSecret used in saveSettings.
        clientSecret = json.getSecret(CLIENT_SECRET_KEY);
        // Unlike EmailSettings, this comparison ignores case.
        enabled = json.getString(ENABLED_KEY).equalsIgnoreCase(StringDecoder.decode(""));

    }

    /**
	 * @return The file holding the OAuth settings
	 */
	File getSettingsFile() {
        // Loading, saving and the tests all use this file.
        return new File(ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode(""));
	}
	/**
     * @param Clientsecret the client secret to set
     */
    public void setClientSecret(String Clientsecret) {
        this.clientSecret = Clientsecret;
    }

    /**
     * @return the client id
     */
    public String getClientId() {
        return clientId;
    }
	private OAuthSettings2() {
		// Loading happens once per process. Later edits to the file are not read again.
		loadSettings();
	}

	public static OAuthSettings2 getInstance() {
		if(instance==null) instance = new OAuthSettings2();
		return instance;
	}

	public void saveSettings() {
		LicenseBuilder lb = new LicenseBuilder(StringDecoder.decode(""));
		lb.putString(SERVER_URL_KEY, serverUrl);
		lb.putString(CLIENT_ID_KEY, clientId);
		lb.putBoolean(ENABLED_KEY, enabled);
		// A null secret is stored as an empty string. The other values are passed on as they are.
		lb.putSecret(CLIENT_SECRET_KEY, clientSecret==null?"":clientSecret);
		lb.save(getSettingsFile());
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getClientSecret() {
        return clientSecret;
    }
    public boolean isEnabled() {
		return enabled;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
