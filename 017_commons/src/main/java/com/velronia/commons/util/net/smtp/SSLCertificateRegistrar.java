/*
 * Keeps one lazily created registrar that holds a list of SSLCertificateMonitor objects.
 * registerSSLCertInfo passes the host, sender address and CertInfo to each monitor in the order
 * they were added. removeMonitor drops the first entry the list considers equal to the given
 * monitor.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers SSLCertMonitors and passes them certificates received from SMTP Servers completing a handshake during SMTPS and STARTTLS communication.
 */
public class SSLCertificateRegistrar {
	private static SSLCertificateRegistrar singleton = null;

	private List <SSLCertificateMonitor> monitors = new ArrayList<SSLCertificateMonitor>();

	private SSLCertificateRegistrar(){
		// Hide constructor
	}

	public void addMonitor(SSLCertificateMonitor monitor){
		monitors.add(monitor);
	}
	
	public void removeMonitor(SSLCertificateMonitor monitor){
		monitors.remove(monitor);
	}

	public static SSLCertificateRegistrar getInstance(){
		if (singleton == null) singleton = new SSLCertificateRegistrar();
		return singleton;
	}

	public void registerSSLCertInfo(String smtpHost, String senderEmailAddr, CertInfo certInfo){
		// The try wraps the whole loop, so when a monitor throws, the error is logged and the
		// monitors after it are skipped for that call.
		try {
			for (SSLCertificateMonitor monitor: monitors){
				monitor.registerSSLCertInfo(smtpHost, senderEmailAddr, certInfo);
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to call SSLCertMonitor. Error: " + e.getMessage());
		}
	}
}
