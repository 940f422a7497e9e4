/*
 * Holds the string keys for server settings: the HTTP, second HTTP and SSL ports, the SSL
 * certificate file, its keystore type and password, and the admin email address. Interface fields
 * are implicitly public, static and final.
 */
package com.velronia.sradef.settings;

public interface ServerConfigKeys {
   public static final String HTTP_PORT2 = "httpPort2";
   public static final String sslCertificateFileName = "SslCertificateFileName";
   public static final String httpPort = "httpPort";
   public static final String httpPortSsl = "httpPortSSL";
   public static final String sslCertKeystoreType = "SslCertKeystoreType";
   public static final String sslCertificatePassword = "SslCertificatePassword";
   public static final String adminEmail = "adminEmail";

   public static final String emptyValue = "";
   public static final String blankValue = "";
}
