package com.velronia.sradef.config;

/**
 * All system properties are defined here for quick access and reference. They are used to
 * control application behavior.
 *
 */
public interface SysProps {

   String OPENSSL_DOWNLOAD_URL = "http://vendor.example/files/opensslWin32.zip";

   /**
    * Password to be used with the self-abosrbed LetsEncrypt certificates.
    */
   String LET_ENC_CERT_PASSWORD = "password";

   /**
    * Set this value to "true" to send alert for every login attempt. A login
    * attempt constitutes more than one step in process. For example if you are
    * using send verification code feature, pressing that button on the web page
    * constitutes one attempt.
    */
   String SEND_LOGIN_ALERTS_FOR_EVERY_ATTEMPT = "send.login.alerts.for.every.attempt";

   /**
    * This is BEFORE how many days the certificate expires will the application
    * require all users to reissue certificates.
    */
   String RENEWAL_DAYS_FOR_LETSENCRYPT = "80";

}
