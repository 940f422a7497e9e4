package com.velronia.watchdog.api;

import com.velronia.crypto.ErrorCodeException;

import java.util.List;

/**
 * Stand-in for the vendor's watchdog service client (server monitoring accounts), which is not part of this
 * program and is not rebuilt. Only the members the program calls; every call answers that the service
 * cannot be reached, so callers take their error path.
 */
public class KennelKeeper {

	private static ErrorCodeException unavailable() {
		return new ErrorCodeException("the watchdog service is not available in this build");
	}

	/** The kinds of server the service watches. */
	public enum WatchdogServerType {
		wst_SynaMan
	}

	public boolean deleteAccount(String accountId) throws ErrorCodeException {
		throw unavailable();
	}

	public boolean liveCheck(StringBuffer result, String fqdn, String url, int port, WatchdogServerType type) throws ErrorCodeException {
		throw unavailable();
	}

	public boolean simulateFailure(String accountId, String fqdn, StringBuffer result) throws ErrorCodeException {
		throw unavailable();
	}

	public String confirmNotificationEmail(String address) throws ErrorCodeException {
		throw unavailable();
	}

	public String registerCompany(String company, String email, String serial, String notifyAddress, long trialPeriod)
			throws ErrorCodeException {
		throw unavailable();
	}

	public boolean registerServer(String product, String fqdn, int port, String url, WatchdogServerType type, String accountId,
			boolean external) throws ErrorCodeException {
		throw unavailable();
	}

	public List<SummaryRecord> getSummaryRecords(String accountId) throws ErrorCodeException {
		throw unavailable();
	}

	/** Checked here, not by the service: a fully qualified host name (at least two dot-separated labels of letters, digits and hyphens). */
	public boolean isFQDNKosher(String fqdn) {
		return fqdn != null && fqdn.matches("(?i)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]*[a-z0-9]");
	}

	public boolean updateSerialCompanyAndSupportExp(String accountId, String company, String supportContact, long supportExpiry)
			throws ErrorCodeException {
		throw unavailable();
	}
}
