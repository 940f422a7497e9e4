package com.velronia.watchdog.api;

import com.velronia.crypto.ErrorCodeException;

/**
 * Stand-in for the vendor's watchdog service client (server monitoring accounts), which is not part of this
 * program and is not rebuilt. Only the members the program calls; every call answers that the service
 * cannot be reached, so callers take their error path.
 */
public class KennelKeeper {

	private static ErrorCodeException unavailable() {
		return new ErrorCodeException("the watchdog service is not available in this build");
	}

	public void deleteAccount(String accountId) throws ErrorCodeException {
		throw unavailable();
	}

	public boolean updateSerialCompanyAndSupportExp(String accountId, String company, String supportContact, long supportExpiry)
			throws ErrorCodeException {
		throw unavailable();
	}
}
