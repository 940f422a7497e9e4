/*
 * Constants for system property names and fixed values used for login alerts, certificate renewal
 * and the OpenSSL download.
 */
package com.velronia.sradef.config;

public interface SysProps {
	String SEND_LOGIN_ALERTS_FOR_EVERY_ATTEMPT = "send.login.alerts.for.every.attempt";
	String RENEWAL_DAYS_FOR_LETSENCRYPT = "80";
	String OPENSSL_DOWNLOAD_URL = "http://downloads.example/files/opensslWin32.zip";

	String LET_ENC_CERT_PASSWORD = "password";

}
