/*
 * A lazily created singleton that holds the OAuth server URL, client id, client secret and enabled
 * flag. These are read once, on first use, from a file in the StaticConfig folder. Setters change
 * only memory; saveOAuthConfig writes all four fields back through ConfigBuilder. The secret is
 * stored with addPassword and read back with getPasswordFor.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.config.ConfigBuilder;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Singleton holding the OAuth settings, which are kept in their own
 * dedicated configuration file.
 */
public class OAuthConfig {

	
	private String authServerUrl;
	private boolean enabled;
	private String clientId;
	private String clientSecret;
	
	private final static String AUTH_SERVER_URL_KEY = "OAuthServerUrl";
	private final static String CLIENT_ID_KEY = "ClientID";
	private final static String CLIENT_SECRET_KEY = "ClientSecret";
	private final static String ENABLED_KEY = "Enabled";
	private static OAuthConfig instance = null;

	/* load from config file
	 */
	private void loadConfig(){
		File readFrom = null;
		readFrom = this.getConfigFile();
		// With no file, enabled is false and the other fields stay null; a later save writes the
		// secret as an empty string.
		if (!readFrom.exists()){
			this.enabled = false;
			return ;
		}
		try {
			final String contents = FileUtil.readFile(readFrom);
			ConfigFile cf = new ConfigFile(contents);
			this.authServerUrl = cf.getValue(AUTH_SERVER_URL_KEY);
			this.clientId = cf.getValue(CLIENT_ID_KEY);
			this.clientSecret = cf.getPasswordFor(CLIENT_SECRET_KEY); 
			final String sVal = cf.getValue(ENABLED_KEY);
			// Any value other than the marker, ignoring case, leaves the feature disabled.
			this.enabled = sVal.equalsIgnoreCase(StringDecoder.decode(""));
		} catch (IOException ioe) {
			// Fields assigned before the failure keep their values, and the rest stay at their
			// defaults of null and false.
			LoggingFW.log(40000, this, StringDecoder.decode("")+ readFrom+ StringDecoder.decode(""));
			return;
		}
	}

	/**
	 * 
	 * @return The single OAuthConfig instance.
	 */
	public static OAuthConfig getInstance(){
		// The constructor reads the file only here, so file changes made after the first call are
		// not seen.
		if (instance == null){
			instance = new OAuthConfig();
		}
		return instance;
	}

	public void saveOAuthConfig() {
		ConfigBuilder cb = new ConfigBuilder(StringDecoder.decode(""));
		cb.addElement(AUTH_SERVER_URL_KEY, this.authServerUrl);
		cb.addElement(CLIENT_ID_KEY, this.clientId);
		cb.addBoolean(ENABLED_KEY, this.enabled);
		// A null secret is saved as an empty string, while the URL and id are passed as they are.
		cb.addPassword(CLIENT_SECRET_KEY, this.clientSecret==null ? "" : clientSecret); 
		cb.savePretty(getConfigFile());
	}
		
	public String getAuthServerUrl() {
		return authServerUrl;
	}
	
	public boolean isEnabled(){
		return enabled;

	}
	
	public void setEnabled(boolean b){
		this.enabled = b;
	}

	/**
	 * Load and save both use this method, so they always read and write the same file.
	 */
	File getConfigFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}
	
	public void setAuthServerUrl(String authServerUrl) {
		this.authServerUrl = authServerUrl;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	private OAuthConfig(){
		this.loadConfig();
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientid) {
		this.clientId = clientid;
	}
}
