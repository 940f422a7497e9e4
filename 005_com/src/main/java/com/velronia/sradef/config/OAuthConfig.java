/*
 * Keeps the OAuth settings (server URL, client id, client secret and an enabled flag) in one
 * lazily created instance that loads them from an XML file in the StaticConfig config folder. The
 * constructor loads the file once, so the values reflect the file as it was at the first
 * getInstance call. Setters change only memory until saveOAuthConfig writes all four fields back.
 * The secret is written as a password node and read back with getEmbeddedPassword2.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.config.XmlConfigWriter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class OAuthConfig {
	
	private String authServerUrl;
	private String clientSecret;
	private static final String CLIENT_SECRET_KEY = "ClientSecret";
	private String clientId;
	private boolean enabled;
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static OAuthConfig instance = null;
	private static final String CLIENT_ID_KEY = "ClientID";
	private static final String AUTH_SERVER_URL_KEY = "OAuthServerUrl";
	private static final String ENABLED_KEY = "Enabled";
	
	/**
	 * Builds the path on each call, so a changed config folder is picked up by the next load or
	 * save.
	 */
	File configFile() {
		StaticConfig sc = StaticConfig.getInstance();
		return new File(sc.getConfigFolder(), StringDecoder.xorDecode(""));
	}

	/**
	 * @return the authServerUrl
	 */
	public String getAuthServerUrl() {
		return this.authServerUrl;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * @return the clientSecret
	 */
	public String getClientSecret() {
		return this.clientSecret;
	}

	/**
	 * @param authServerUrl the authServerUrl to set
	 */
	public void setAuthServerUrl(String authServerUrl) {
		this.authServerUrl = authServerUrl;
	}

	/**
	 * @return the clientId
	 */
	public String getClientId() {
		return this.clientId;
	}

	public void saveOAuthConfig() {
		XmlConfigWriter xmlConfigWriter = new XmlConfigWriter(StringDecoder.xorDecode(""));

		xmlConfigWriter.addCDataElement(AUTH_SERVER_URL_KEY, this.authServerUrl);
		xmlConfigWriter.addTextElement(CLIENT_ID_KEY, this.clientId);
		xmlConfigWriter.addBooleanElement(ENABLED_KEY, this.enabled);
		
		// A null secret is written as an empty string.
		xmlConfigWriter.addPasswordNode(CLIENT_SECRET_KEY, this.clientSecret == null ? "" : this.clientSecret);
		xmlConfigWriter.savePretty(configFile());
	}

	/**
	 * @param clientSecret the clientSecret to set
	 */
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * @param clientId the clientId to set
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	private void loadConfig() {
		File configFile = configFile();
		// With no file, the instance starts disabled and the other fields stay null.
		if (!configFile.exists()) {
			this.enabled=false;
			return;
		}

		try {
			String xml = CommonUtil.readFile(configFile);
			ConfigurationAdapter xmlConfig = new ConfigurationAdapter(xml);

			this.authServerUrl = xmlConfig.getValueOrEmpty(AUTH_SERVER_URL_KEY);
			this.clientId = xmlConfig.getValueOrEmpty(CLIENT_ID_KEY);
			this.clientSecret = xmlConfig.getEmbeddedPassword2(CLIENT_SECRET_KEY);
			// True only when the stored text matches a fixed word, ignoring case; an empty or
			// missing value gives false.
			this.enabled = xmlConfig.getValueOrEmpty(ENABLED_KEY).equalsIgnoreCase(StringDecoder.xorDecode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + configFile + StringDecoder.xorDecode(""));
		}
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Private, so the file is loaded only once, through getInstance.
	 */
	private OAuthConfig() {
		loadConfig();
	}
	
	public static OAuthConfig getInstance() {
		if (instance == null) instance = new OAuthConfig();
		return instance;
	}
}
