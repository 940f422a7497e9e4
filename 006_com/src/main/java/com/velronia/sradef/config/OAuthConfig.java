/*
 * Keeps the OAuth client settings, read once from an XML file in the config folder when the single
 * instance is created. The setters change only memory. saveOAuthConfig writes all four values
 * back, the client secret through the password methods of XmlConfig and XmlBuilder. With no file
 * the settings stay unset and enabled is false.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class OAuthConfig {
	private static final String CLIENT_ID_KEY = "ClientID";
	private static final String AUTH_SERVER_URL_KEY = "OAuthServerUrl";
	private static final String CLIENT_SECRET_KEY = "ClientSecret";
	private static final String ENABLED_KEY = "Enabled";
	private static OAuthConfig instance = null;

	public static OAuthConfig getInstance() {
		if (instance == null) {
			instance = new OAuthConfig();
		}
		return instance;
	}

	private boolean enabled;
	private String authServerUrl;
	private String clientId;
	private String clientSecret;

	/**
	 * Package-private so the test can check the file; File(parent, child) supplies the separator.
	 */
	File configFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.d(""));
	}

	private OAuthConfig() {
		loadConfig();
	}

	private void loadConfig() {
		File config = configFile();
		if (!config.exists()) {
			enabled = false;
		} else {
			try {
				String str = FileUtils.readFileAsString(config);
				XmlConfig c = new XmlConfig(str);
				authServerUrl = c.getValue(AUTH_SERVER_URL_KEY);
				clientId = c.getValue(CLIENT_ID_KEY);
				clientSecret = c.getPassword(CLIENT_SECRET_KEY);
				// Enabled is on only when the stored text equals the StringDecoder constant,
				// ignoring case.
				enabled = (c.getValue(ENABLED_KEY).equalsIgnoreCase(StringDecoder.d("")));
			} catch (IOException e) {
				// On a read failure the error is logged, and fields not yet assigned keep their
				// values: null for the text fields and false for enabled on first load.
				LoggingFW.log(40000, this, StringDecoder.d("") + config + StringDecoder.d(""));
			}
		}
	}

	/**
	 * @param authServerUrl the authServerUrl to set
	 */
	public void setAuthServerUrl(String authServerUrl) {
		this.authServerUrl = authServerUrl;
	}

	/**
	 * @param clientId the clientId to set
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * @param clientSecret the clientSecret to set
	 */
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the clientId
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * @return the clientSecret
	 */
	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void saveOAuthConfig() {
		XmlBuilder xb = new XmlBuilder(StringDecoder.d(""));
		xb.addCData(AUTH_SERVER_URL_KEY, authServerUrl);
		xb.addText(CLIENT_ID_KEY, clientId);
		xb.addBoolean(ENABLED_KEY, enabled);
		// A null secret is replaced so addPassword never receives null.
		xb.addPassword(CLIENT_SECRET_KEY, clientSecret == null ? "" : clientSecret);
		xb.savePretty(configFile());
	}
	
	public String getAuthServerUrl() {
		return authServerUrl;
	}
}
