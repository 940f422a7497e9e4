package com.velronia.sradef.config;

/**
 * System properties
 */
public interface SysProps {
	/**
	 * This is the number of days after which we should renew the let's encrypt key
	 */
	public static final String RENEWAL_DAYS_FOR_LETSENCRYPT = "80";
	/**
	 * Default password of the let's encrypt certificate
	 */
	public static final String LET_ENC_CERT_PASSWORD = "password";
	
	public static final String SEND_LOGIN_ALERTS_FOR_EVERY_ATTEMPT = "send.login.alerts.for.every.attempt";  // Sends a login alert for every attempt
	
	/* Download URL of openssl */
	public static final String OPENSSL_DOWNLOAD_URL = "http://downloads.example/files/opensslWin32.zip";
}
