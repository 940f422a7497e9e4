/*
 * Holds string constants for system property names and default values covering login alerts, a
 * certificate password, renewal days and a download location.
 */
package com.velronia.sradef.config;

public interface SysProps {
	public static final String SEND_LOGIN_ALERTS_FOR_EVERY_ATTEMPT = "send.login.alerts.for.every.attempt";
	public static final String LET_ENC_CERT_PASSWORD = "password";
	public static final String RENEWAL_DAYS_FOR_LETSENCRYPT = "80";
	public static final String OPENSSL_DOWNLOAD_URL = "http://files.example/files/opensslWin32.zip";
}
