package com.velronia.watchdog.api;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

/**
 * Stand-in for the vendor's watchdog service client as the file server's and the backup server's watchdog
 * settings and their weekly report key checks call it (it monitors a registered server from outside), which is
 * not part of this program and is not rebuilt. Only the members they call; every call answers that the service cannot be reached, so callers take their
 * error path.
 */
public class WatchdogApi {

	public enum WatchdogServerType { wst_SynaMan, wst_Syncrify }

	private static VelroniaException unavailable() {
		return new VelroniaException("the watchdog service is not available in this build");
	}

	public String getReportCount(String email) throws VelroniaException {
		throw unavailable();
	}

	public boolean testReport(String reportKey, String fqdn, StringBuffer reply) throws VelroniaException {
		throw unavailable();
	}

	public boolean verifyConnection(StringBuffer reply, String fqdn, String url, int port, WatchdogServerType type)
			throws VelroniaException {
		throw unavailable();
	}

	/** The service cannot confirm the name, so it is not taken as valid. */
	public boolean isValidFqdn(String fqdn) {
		return false;
	}

	public String requestReportKey(String company, String serial, String adminEmail, String notifyEmail, long supportExpiry)
			throws VelroniaException {
		throw unavailable();
	}

	public boolean activateReport(String name, String fqdn, int port, String url, WatchdogServerType type, String reportKey,
			boolean notify) throws VelroniaException {
		throw unavailable();
	}

	public boolean disableReport(String reportKey) throws VelroniaException {
		throw unavailable();
	}

	public List<WatchdogServerInfo> getServerSummaries(String reportKey) throws VelroniaException {
		throw unavailable();
	}

	public void deactivateReportKey(String reportKey) throws VelroniaException {
		throw unavailable();
	}

	public boolean verifyReportKey(String reportKey, String productId, String productName, long expiry) throws VelroniaException {
		throw unavailable();
	}
}
