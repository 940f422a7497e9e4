package com.velronia.xeams.util;

/**
 * The mail server's edition check, written from its callers: the enterprise edition needs a
 * licence that this build can neither make nor verify, so it answers that the server does not run
 * as the enterprise edition. The check stays in force.
 */
public class IjazatNama {

	private static IjazatNama instance;

	public static synchronized IjazatNama getInstance() {
		if (instance == null) {
			instance = new IjazatNama();
		}
		return instance;
	}

	public boolean isCurrentlyRunningAsEnterpriseEdition() {
		return false;
	}
}
