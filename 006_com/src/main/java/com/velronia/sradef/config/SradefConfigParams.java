/*
 * Declares constant configuration key names for SSL certificate settings, the admin email, HTTP
 * ports and two-factor options; having no methods, it is used only for its constants.
 */
package com.velronia.sradef.config;

public interface SradefConfigParams
{
	public static final String SSL_CERT_PASS = "SslCertificatePassword";
	
	public static final String ADMIN_EMAIL = "adminEmail";
	
	public static final String SSL_CERT_FILE_NAME = "SslCertificateFileName";
	
	/**
	 * Three separate port keys are declared: primary, SSL and secondary.
	 */
	public static final String HTTP_PORT_PRIMARY = "httpPort";
	
	public static final String HTTP_PORT_SSL = "httpPortSSL";
	
	public static final String MANDATORY_2FA = "";
	
	public static final String SSL_CERT_KEYSTORE_TYPE = "SslCertKeystoreType";
	
	public static final String HTTP_PORT_SECONDARY = "httpPort2";
	
	public static final String DEFAULT_2FA_TOTP = "";
}
