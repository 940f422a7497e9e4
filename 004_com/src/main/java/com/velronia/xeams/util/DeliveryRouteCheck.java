/*
 * Probes the mail route for the most common recipient domain through the SMTP proxy, the staging
 * server, or both, and turns the outcome into a numeric result plus appended advice text.
 * checkRouting uses TimeTracker's start and end times and the enabled flags in AppConfig to pick
 * which server to probe. It ORs the bit values returned by the private checks into one status
 * word, then maps those bits to text and a result code. The domain is fetched once from
 * RecipientCollector and cached in the instance. getStatus exposes whether an SMTP verification
 * ever answered 1.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.ProtocolListener;
import com.velronia.commons.util.net.SmtpVerifier;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.LowerCaseSetCache;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.users.RecipientCollector;

import unnamed.StringDecoder;

public class DeliveryRouteCheck {

	/**
	 * Bit values ORed into the status word built by checkRouting; the two *_DISABLED bits mark a
	 * server that was not probed.
	 */
	public static final int FLAG_PROXY_OK = 0x0000001;
	public static final int FLAG_PROXY_FAILED = 0x0000004;
	public static final int FLAG_PROXY_DISABLED = 0x0000040;
	public static final int FLAG_STAGING_OK = 0x0000020;
	public static final int FLAG_STAGING_DISABLED = 0x0000080;

	public static final int RESULT_STAGING_FAILED = 0x0000008;
	public static final int RESULT_STAGING_NO_USER = 0x0000010;
	public static final int RESULT_NO_USER = 0x0000002;
	private static final int RESULT_ERROR = 0x0000001;

	/**
	 * Set by getCurrentUser and never cleared, so every later check in this instance uses the same
	 * domain.
	 */
	private String cachedUser = null;
	/**
	 * Becomes 1 when an SMTP verification returns 1 and is never reset, so getStatus keeps
	 * reporting it for the life of the instance.
	 */
	private int smtpStatus = 0;

	private static final String EMPTY = "";

	/**
	 * Tries to find if the current user is a valid user in the staging server.
	 * 
	 * @return One of the following values:
	 *         <ol>
	 *         <li>{@link #FLAG_STAGING_OK}</li>
	 *         <li>{@link #RESULT_STAGING_FAILED}</li>
	 *         <li>{@link #RESULT_STAGING_NO_USER}</li>
	 *         </ol>
	 */
	private int checkStagingServer() {
		String user = getFormattedUser();
		// A missing or empty domain is logged and reported as RESULT_STAGING_NO_USER, a bit for
		// which checkRouting adds no text and sets no result.
		if (user == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(EMPTY));
			return RESULT_STAGING_NO_USER;
		}

		LowerCaseSetCache.getInstance().clearCache();
		StringBuffer notAllowed = new StringBuffer();

		if (!RelayPermissionChecker.getInstance().isRecipientAllowed(EMPTY, user, StringDecoder.decode(EMPTY), notAllowed, true)) {
			return RESULT_STAGING_FAILED;
		}

		return FLAG_STAGING_OK;
	}

	private int checkSmtpProxy() {
		String user = getFormattedUser();
		if (user == null) {
			return RESULT_NO_USER;
		}

		// Lookup result 1 is only logged and the SMTP probe still runs, -1 stops at once with
		// RESULT_ERROR, and any other value goes straight to the probe.
		int result = RelayPermissionChecker.getInstance().lookupRecipientStatus(user, true);

		if (result == 1) {
			LoggingFW.log(30000, EMPTY, StringDecoder.decode(EMPTY) + user + StringDecoder.decode(EMPTY));
		} else if (result == -1) {
			return RESULT_ERROR;
		}

		final StringBuffer transcript = new StringBuffer();

		// Records both directions of the SMTP dialogue in transcript, each line prefixed with
		// decoded text.
		ProtocolListener listener = new ProtocolListener() {
			@Override
			public void receivedFromServer(String buff) {
				transcript.append(StringDecoder.decode(EMPTY) + buff);
			}

			@Override
			public void sentToServer(String buff) {
				transcript.append(StringDecoder.decode(EMPTY) + buff);
			}
		};

		SmtpVerifier verifier = new SmtpVerifier(listener);
		String nextHop = AppConfig.getInstance().getTargetSmtpHostFirstPref();
		int status = verifier.verifyMailboxWithSender(nextHop, user, AppConfig.getInstance().getTargetSmtpPort(), true);

		// Status 1 sets smtpStatus and yields FLAG_PROXY_FAILED, 2 yields RESULT_ERROR, and every
		// other value yields RESULT_NO_USER.
		if (status == 1) {
			smtpStatus = 1;
			return FLAG_PROXY_FAILED;
		}
		if (status == 2) {
			return RESULT_ERROR;
		}
		return RESULT_NO_USER;
	}

	/**
	 * Returns null for a missing or empty domain, so both checks treat those cases alike;
	 * otherwise the domain is prefixed with decoded text.
	 */
	private String getFormattedUser() {
		String user = getCurrentUser();
		if (user == null || user.isEmpty()) {
			return null;
		}
		return StringDecoder.decode(EMPTY) + user;
	}

	public int getStatus() {
		return smtpStatus;
	}

	private String getCurrentUser() {

		// Only a non-null domain is kept, so a null answer from RecipientCollector is asked for
		// again on the next call.
		if (cachedUser != null) {
			return cachedUser;
		}

		cachedUser = RecipientCollector.getInstance().getMostCommonDomain();

		return cachedUser;
	}

	/**
	 * Checks the SMTP proxy and/or the staging server, depending on which of them received mail most recently.
	 * 
	 * @param strBuff
	 *            Receives the recommended actions
	 * @return 0 if nothing was reported, 1 or 3 depending on the problems found, 2 if both the SMTP proxy and the
	 *         staging server are disabled
	 */
	public int checkRouting(StringBuffer strBuff) {
		// The strict comparisons below let at most one condition set whatToCheck; equal times, or
		// a newer time that is not positive, leave it 0 so both enabled servers are probed.
		long smtpLastUpdated = TimeTracker.getInstance().getEndTime();
		long nextHopLastUpdated = TimeTracker.getInstance().getStartTime();
		int whatToCheck = 0;

		if (AppConfig.getInstance().isStagingServerEnabled() && nextHopLastUpdated > smtpLastUpdated && nextHopLastUpdated > 0) {
			whatToCheck = 2;
		}

		if (AppConfig.getInstance().isSmtpProxyServerEnabled() && smtpLastUpdated > nextHopLastUpdated && smtpLastUpdated > 0) {
			whatToCheck = 1;
		}

		int status = 0;
		// Example: proxy enabled, end time 500 and start time 200 give whatToCheck 1, so the
		// staging server is marked disabled even when AppConfig enables it.
		if (AppConfig.getInstance().isSmtpProxyServerEnabled() && (whatToCheck == 0 || whatToCheck == 1)) {
			status = status | checkSmtpProxy();
		} else {
			status = status | FLAG_PROXY_DISABLED;
		}

		if (AppConfig.getInstance().isStagingServerEnabled() && (whatToCheck == 2 || whatToCheck == 0)) {
			status = status | checkStagingServer();
		} else {
			status = status | FLAG_STAGING_DISABLED;
		}

		int result = 0;

		if (whatToCheck == 1 || whatToCheck == 0) {

			// Only FLAG_PROXY_FAILED (result 3) and RESULT_ERROR (result 1) from the proxy probe
			// produce text here; RESULT_NO_USER adds nothing.
			if ((status & FLAG_PROXY_FAILED) == FLAG_PROXY_FAILED) {
				strBuff.append(StringDecoder.decode(EMPTY));
				result = 3;
			}

			if ((status & RESULT_ERROR) == RESULT_ERROR) {
				strBuff.append(StringDecoder.decode(EMPTY));
				result = 1;
			}
		}

		if (whatToCheck == 2 || whatToCheck == 0) {

			// Staging results set result only when the proxy part left it 0, so a proxy verdict
			// wins when both are probed; for staging OK the text depends on whether invalid users
			// are rejected and, if so, on next-hop validation or LDAP use in RCPT TO.
			if ((status & FLAG_STAGING_OK) == FLAG_STAGING_OK) {
				if (AppConfig.getInstance().isRejectEmailsForInvalidUsers()) {
					if (AppConfig.getInstance().isValidateRecipientWithNextHop()) {
						strBuff.append(StringDecoder.decode(EMPTY));
					} else if (AppConfig.getInstance().isLdapLookupRequired() && AppConfig.getInstance().isLdapUseInSmtpRcptTo()) {
						strBuff.append(StringDecoder.decode(EMPTY));
					}
				} else {
					strBuff.append(StringDecoder.decode(EMPTY));
				}
				if (result == 0) {
					result = 3;
				}
			}

			if ((status & RESULT_STAGING_FAILED) == RESULT_STAGING_FAILED) {
				strBuff.append(StringDecoder.decode(EMPTY));
				if (result == 0) {
					result = 1;
				}
			}
		}

		// Both bits are set only when AppConfig disables both servers, because a non-zero
		// whatToCheck means the chosen server is enabled and gets probed; the 2 then overrides any
		// earlier result.
		if ((status & FLAG_PROXY_DISABLED) == FLAG_PROXY_DISABLED && (status & FLAG_STAGING_DISABLED) == FLAG_STAGING_DISABLED) {
			strBuff.append(StringDecoder.decode(EMPTY));
			result = 2;
		}

		return result;
	}
}
