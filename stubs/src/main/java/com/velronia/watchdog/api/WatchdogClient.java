package com.velronia.watchdog.api;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

/**
 * Stand-in for the vendor's watchdog service client (it monitors a registered server's SMTP and web ports from
 * outside), which is not part of this program and is not rebuilt. Only the members the web admin's watchdog
 * settings call; every call answers that the service cannot be reached, so callers take their error path.
 */
public class WatchdogClient {

	public enum WatchdogServerType { wst_XeamsSmtp, wst_XeamsWeb }

	private static VelroniaException unavailable() {
		return new VelroniaException("the watchdog service is not available in this build");
	}

	public List<ServerRecord> getServerReports(String key) throws VelroniaException {
		throw unavailable();
	}

	public boolean testServer(StringBuffer reply, String fqdn, String target, int port, WatchdogServerType type) throws VelroniaException {
		throw unavailable();
	}

	public boolean checkStatus(String key, String fqdn, StringBuffer reply) throws VelroniaException {
		throw unavailable();
	}

	public String sendValidationCode(String email) throws VelroniaException {
		throw unavailable();
	}

	/** The service cannot confirm the name, so it is not taken as valid. */
	public boolean isValidFqdn(String fqdn) {
		return false;
	}

	public String register(String licenseKey, String licensee, String adminEmail, String senderEmail, int flags) throws VelroniaException {
		throw unavailable();
	}

	public boolean addServer(String name, String fqdn, int port, String target, WatchdogServerType type, String key, boolean notify)
			throws VelroniaException {
		throw unavailable();
	}

	public boolean unregister(String key) throws VelroniaException {
		throw unavailable();
	}
}
