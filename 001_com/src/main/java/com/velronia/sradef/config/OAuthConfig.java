/*
 * Holds the OAuth server URL, client ID, client secret and enabled flag in one lazily created
 * shared instance, filled from an XML file in the StaticConfig config folder when it is first
 * built. getConfigFile gives the path for both loading and saving. Setters change only memory, and
 * nothing reaches disk until saveOAuthConfig writes all four fields at once.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class OAuthConfig {

	private static OAuthConfig instance = null;
	private static final String ENABLED_KEY = "Enabled";
	private static final String CLIENT_SECRET_KEY = "ClientSecret";
	private static final String CLIENT_ID_KEY = "ClientID";
	private static final String AUTH_SERVER_URL_KEY = "OAuthServerUrl";
	private String authServerUrl;
	private String clientId;
	private String clientSecret;
	private boolean enabled;

	public static OAuthConfig getInstance() {

		// Only the first call builds the instance, so the file is read once and later edits to it
		// are not seen.
		if (instance == null) {
			instance = new OAuthConfig();
		}
		return instance;
	}

	private OAuthConfig() {
		loadConfig();
	}

	/**
	 * Loads the OAuth settings from the configuration file, if it exists
	 */
	private void loadConfig() {

		File fileOAuth = getConfigFile();

		// With no file, enabled is false and the three string fields stay null.
		if (!fileOAuth.exists()) {
			enabled = false;
		} else {

			try {
				String content = FileUtil.readFile(fileOAuth);
				XmlConfig xmlOAuth = new XmlConfig(content);
				
				setAuthServerUrl(xmlOAuth.getValue(AUTH_SERVER_URL_KEY));
				setClientId(xmlOAuth.getValue(CLIENT_ID_KEY));
				// The secret goes through getPassword, which pairs with addPassword in
				// saveOAuthConfig.
				setClientSecret(xmlOAuth.getPassword(CLIENT_SECRET_KEY));
				setEnabled(xmlOAuth.getValue(ENABLED_KEY).equalsIgnoreCase(StringDecoder.decode("")));

			} catch (IOException e) {
				// On a read failure the error is only logged, and fields set before the failure
				// keep their values.
				LoggingFW.log(40000, this, StringDecoder.decode("") + fileOAuth + StringDecoder.decode(""));
			}
		}
	}

	File getConfigFile() {
		String folder = StaticConfig.getInstance().getConfigFolder();
	    File fileOAuth = new File(folder, StringDecoder.decode(""));
		return fileOAuth;
	}

	public void saveOAuthConfig() {

		XmlWriter xmlWriter = new XmlWriter(StringDecoder.decode(""));

		xmlWriter.addTextElement(AUTH_SERVER_URL_KEY, getAuthServerUrl());
		xmlWriter.addTextElement(CLIENT_ID_KEY, getClientId());
		xmlWriter.addBooleanElement(ENABLED_KEY, isEnabled());
		// A null secret is written as an empty string.
		String secret = getClientSecret() == null ? "" : getClientSecret();
		xmlWriter.addPassword(CLIENT_SECRET_KEY, secret);

		xmlWriter.savePretty(getConfigFile());

	}

	public void setAuthServerUrl(String authServerUrl) {
		this.authServerUrl = authServerUrl;
	}

	public String getAuthServerUrl() {
		return authServerUrl;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * This should be true if the authentication is configured.
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return True if the authentication should be configured.
	 */
	public boolean isEnabled() {
		return enabled;
	}

}
