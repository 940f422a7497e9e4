/*
 * Replaces the process-wide default HTTPS socket factory and host name verifier so that server and
 * client certificate checks never throw and any host name matches. disableSslChecks first returns
 * early on either system property match or an existing flag file, then calls installTrustAll, sets
 * the verifier and sets one system property.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

public class TrustAllSslSetup {

  private static void installTrustAll() {
    TrustManager[] trustAllCertificates = new TrustManager[] { new X509TrustManager() {
      @Override
      public void checkServerTrusted(X509Certificate[] x509Certificates, String arg1) throws CertificateException {
        // Logs at level 10000 and returns normally, so every chain passes.
        LoggingFW.log(10000, this, StringDecoder.xorDecode(""));

      }

      @Override
      public void checkClientTrusted(X509Certificate[] x509Certificates, String arg1) throws CertificateException {
        LoggingFW.log(10000, this, StringDecoder.xorDecode(""));

      }

      // This is what returns null.
      @Override
      public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
      }
    } };

    try {
      SSLContext sc = SSLContext.getInstance("SSL");
      // Null key managers let the installed providers supply their default ones.
      sc.init(null, trustAllCertificates, new SecureRandom());
      // Only connections created after this call use the new factory.
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
      // The exception is swallowed, so disableSslChecks still goes on to set the host name
      // verifier.
      System.out.println(e.getMessage());
    }
  }

  /**
   * Installs a trust-all certificate manager and host name verifier, unless one of two system
   * properties matches or the flag file exists.
   * 
   * @param flagFileForLocalTesting If non-null, checks are only disabled when this file does not exist.
   */
  public void disableSslChecks(File flagFileForLocalTesting) {
    // An unset property is compared through its default value.
    if (System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equalsIgnoreCase("")
        || System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
            .equalsIgnoreCase("")) {
      return;
    }

    if (flagFileForLocalTesting == null) {
      // If the directory property is unset, the File constructor treats the child name alone as
      // the path.
      if (new File(System.getProperty(StringDecoder.xorDecode("")), StringDecoder.xorDecode("")).exists())
        return;
    } else if (flagFileForLocalTesting.exists()) {
      return;
    }

    try {
      TrustAllSslSetup.installTrustAll();

      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
        @Override
        public boolean verify(String arg0, SSLSession arg1) {
          return true;
        }
      });

      System.setProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
    } catch (Throwable t) {
      // Catching Throwable means any failure is logged at level 40000 instead of reaching the
      // caller.
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(t.getMessage())
          .toString());
    }
  }

}// EOF
