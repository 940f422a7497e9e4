/*
 * Implements X509TrustManager with checks that return without throwing, so any client or server
 * chain passes; it lists no accepted issuers, and its two extra chain methods always return true.
 */
package com.velronia.xeams.mtasts.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   public boolean validateChain(X509Certificate[] chain) {
      return true;
   }

   public boolean acceptChain(X509Certificate[] chain) {
      return true;
   }
}
