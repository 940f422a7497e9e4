/*
 * Shared registry of SSLCertMonitor callbacks; it takes certificate details from STARTTLS sessions
 * and hands them to every registered monitor in the order they were added.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides an entry point through which interested parties can register callback hooks to receive SSL certificate info
 * about a recipient
 */

public final class SSLCertMonitorRegistry {
    private static SSLCertMonitorRegistry instance = null;
    private List<SSLCertMonitor> monitors = new ArrayList<SSLCertMonitor>();

    private SSLCertMonitorRegistry() {
    }

    public final void addMonitor(SSLCertMonitor monitor) {
        monitors.add(monitor);
    }

    /**
     * Created lazily on the first call; every later caller shares the same instance and monitor
     * list.
     */
    public static SSLCertMonitorRegistry getInstance() {
        if (instance == null) {
            instance = new SSLCertMonitorRegistry();
        }
        return instance;
    }

    /**
     * Does nothing when det is null or no monitor is registered; otherwise writes protocol and
     * cipherSuite into det first. A Throwable from any monitor is logged and skips the monitors
     * after it.
     */
    public final void reportCertInfo(String recipient, String sender, CertificateDetails det, String protocol, String cipherSuite) {
        try {
            if (det == null || monitors.isEmpty()) {
                return;
            }
            det.cipherSuite = cipherSuite;
            det.protocol = protocol;
            for (SSLCertMonitor monitor : monitors) {
                monitor.registerSSLCertInfo(recipient, sender, det);
            }
        } catch (Throwable t) {
            LoggingFW.log(40000, SSLCertMonitorRegistry.this, "Unable to call SSLCertMonitor. Error: "
                    + t.getMessage());
        }
    }
}
