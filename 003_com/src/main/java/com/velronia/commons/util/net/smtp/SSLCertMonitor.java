/*
 * Callback that receives certificate details for a recipient and sender from
 * SSLCertMonitorRegistry.
 */
package com.velronia.commons.util.net.smtp;

public interface SSLCertMonitor {
    void registerSSLCertInfo(String recipient, String sender, CertificateDetails details);
}
