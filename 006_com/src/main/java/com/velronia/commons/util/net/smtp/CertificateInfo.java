package com.velronia.commons.util.net.smtp;

import java.security.cert.X509Certificate;

import unnamed.StringDecoder;

/**
 * A simple class to capture client and server certificates passed using SSL. As a client
 * connects with a server or vice versa, sometimes certificates are passed. Use this class
 * to capture these certificates.
 */
public class CertificateInfo {

   X509Certificate[] serverCertificates;
   X509Certificate[] clientCertificates;
   String serverAuthType;
   String clientAuthType;

   public String toString()  {
      StringBuffer buff = new StringBuffer();
      if (clientCertificates != null) {
         buff.append(StringDecoder.decode(""));
         for (X509Certificate cert : clientCertificates) {
            String line = new StringBuilder(StringDecoder.decode(""))
                  .append(cert.getIssuerX500Principal().getName()).append(StringDecoder.decode(""))
                  .append(cert.getNotAfter()).append(StringDecoder.decode(""))
                  .append(cert.getSubjectX500Principal().getName()).toString();
            buff.append(line).append("\r\n");
         }
      }
      if (serverCertificates != null) {
         for (X509Certificate cert : serverCertificates) {
            String line = new StringBuilder(StringDecoder.decode(""))
                  .append(cert.getIssuerX500Principal().getName()).append(StringDecoder.decode(""))
                  .append(cert.getNotAfter()).append(StringDecoder.decode(""))
                  .append(cert.getSubjectX500Principal().getName()).toString();
            buff.append(line).append("\r\n");
         }
         buff.append(StringDecoder.decode("") + serverCertificates.length).append("\r\n");
      }
      else {
         buff.append(StringDecoder.decode("")).append("\r\n");
      }
      return buff.toString();
   }
}
