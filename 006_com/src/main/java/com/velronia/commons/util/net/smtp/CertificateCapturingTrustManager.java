/*
 * Records the certificate chain and auth type from each client or server trust check into one
 * shared CertificateInfo, then hands the real validation to the platform's default
 * X509TrustManager. That platform manager is looked up lazily, on first need, and cached. Capture
 * happens before delegation, so a rejected chain is still recorded. Each check overwrites the
 * previous values, so readers see only the most recent handshake.
 */
package com.velronia.commons.util.net.smtp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A simple class that tracks the certificates used with the SSL based socket connection.
 * This implementation validates (for both client and server) the certificates passed 
 * by the peer against the platform's default trust manager.
 */
public class CertificateCapturingTrustManager implements X509TrustManager {

   private CertificateInfo certificateInfo;
   private X509TrustManager platformTrustManager;

   /**
    * Synchronized so concurrent handshakes share one cached instance; a failed lookup caches
    * nothing, so the next call tries again.
    */
   private synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
      if (platformTrustManager == null) {
         try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the runtime's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
               if (tm instanceof X509TrustManager) {
                  platformTrustManager = (X509TrustManager) tm;
                  break;
               }
            }
         } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
         }
         // Reached when the factory returns no X509 manager at all.
         if (platformTrustManager == null) {
            throw new CertificateException("No default X509TrustManager available");
         }
      }
      return platformTrustManager;
   }
   
   public CertificateCapturingTrustManager() {
      certificateInfo = new CertificateInfo();
   }
   
   public CertificateInfo getCertificateInfo() {
      return certificateInfo;
   }

   public X509Certificate[] getAcceptedIssuers() {
      try {
         return getPlatformTrustManager().getAcceptedIssuers();
      } catch (CertificateException e) {
         // Falls back to an empty array because this method cannot throw CertificateException.
         return new X509Certificate[0];
      }
   }

   public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      if (certificateInfo != null) {
         certificateInfo.clientCertificates = certs;
         certificateInfo.clientAuthType = authType;
      }
      // Runs after the capture above, so callers can inspect even a chain that fails here.
      getPlatformTrustManager().checkClientTrusted(certs, authType);
   }
   
   public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      if (certificateInfo != null) {
         certificateInfo.serverAuthType = authType;
         certificateInfo.serverCertificates = certs;
      }
      getPlatformTrustManager().checkServerTrusted(certs, authType);
   }
}
