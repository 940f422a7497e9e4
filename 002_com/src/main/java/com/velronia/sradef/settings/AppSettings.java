package com.velronia.sradef.settings;

/**
 * Global setting keys and default values.
 */
public interface AppSettings {

	// Download location of the OpenSSL archive
	static final String DOWNLOAD_URL = "http://downloads.example/files/opensslWin32.zip";
	
	static final String PORT = "80"; 

	// Setting key: whether login alerts are sent for every attempt
	static final String LOGIN_ALERT_SETTING = "send.login.alerts.for.every.attempt"; 

	static final String PASSWORD_KEY = "password"; 
}
