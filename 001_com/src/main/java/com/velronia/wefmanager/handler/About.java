/*
 * Builds the about page's request attributes describing license, renewal and expiry state, then
 * forwards to a JSP. handle sets the title and breadcrumbs, runs the base handler, and may instead
 * answer one action parameter with plain text giving the remaining days. Otherwise it reads the
 * trimmed license id from AppConfig and consults LicenseChecker and RenewalManager. A licensed
 * product short-circuits to its own JSP, while other cases call populateStatusAttributes, inspect
 * the id's shape and settle the final flags. populateStatusAttributes adds expiry details from
 * UpdateChecker only for users at authorization level 2 or higher.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.licensing.SpgSettings;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.util.UpdateChecker;

import unnamed.StringDecoder;

/**
 * This class displays information about the application
 *
 */
public class About extends SynaManHandler {

	/**
	 * Returns at once below level 2, so lower-level users never get these attributes. Renewed data
	 * and the expired flag each set two fixed attributes and return before UpdateChecker is
	 * consulted.
	 */
	private void populateStatusAttributes(String licId, boolean isExpired, boolean useRenewedData) {
		if (worker.getAuthorizationLevel() < 2) {
			return;
		}

		if (useRenewedData) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
			return;
		}

		if (isExpired) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
			return;
		}

		// The expiration time is asked from the server only if 5 minutes have passed
		// since the last attempt
		boolean missingServerExpirationTime = 
				(UpdateChecker.getInstance().getLastCheckTime() < (System.currentTimeMillis() - 1000 * 60 * 5));
		// Example: with the last check at 1,000,000 ms and now at 1,400,000 ms, the cutoff is
		// 1,100,000, so the check counts as stale and getExpiry receives true.
		if (missingServerExpirationTime) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
		}
		long validityTime = UpdateChecker.getInstance().getExpiry(missingServerExpirationTime);
		boolean gracePeriodReached;
		gracePeriodReached = false;
		// If the grace check throws, it is treated as reached: two attributes are set, the second
		// being the flag as text, and the method returns before any expiry attributes are written.
		try {
			gracePeriodReached = UpdateChecker.getInstance().isLicenseExpired(false);
		} catch (VelroniaException e) {
			gracePeriodReached = true;
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "" + gracePeriodReached);
			return;
		}

		// Expiry values fall into four cases: below 1000, exactly 1000, already past (wrapped in
		// extra text), and a future time shown as a formatted timestamp.
		if (validityTime < 1000) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {

			if (validityTime == 1000) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				if (validityTime < System.currentTimeMillis()) {
					request.setAttribute(StringDecoder.decode(""),
							StringDecoder.decode("") + FileUtil.formatTimestamp(validityTime) + StringDecoder.decode(""));
				} else {
					if (validityTime > 0) {
						request.setAttribute(StringDecoder.decode(""), FileUtil.formatTimestamp(validityTime));
					} else {
						request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					}
				}
			}
		}

		// Reached only on the non-exception path; the grace flag is stored as the string "true" or
		// "false".
		request.setAttribute(StringDecoder.decode(""), "" + gracePeriodReached);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		// A fresh RenewalManager is asked whether a renewal happened recently; only when it did
		// not is the extra attribute set.
		RenewalManager rm = new RenewalManager();
		boolean renewalSuccessful = rm.wasRecentlyRenewed();
		if (!renewalSuccessful) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}

	/**
	 * Always returns true, whether it writes text or forwards to a JSP.
	 */
	public boolean handle() {
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] {
				{ "", "app" }, 
				{ StringDecoder.decode(""), StringDecoder.decode("") }, });
		super.handle();

		// When the action parameter matches, the response is only the decoded prefix plus the day
		// count from RenewalManager, and no JSP is dispatched.
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null) {
			if (action.equals(StringDecoder.decode(""))) {
				int remainingDays = new RenewalManager().getDaysRemaining();
				displayText(StringDecoder.decode("") + remainingDays); 
				return true;
			}
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 


		// Trimming matters because the length checks below recognise only ids of exactly 31 or 41
		// characters; surrounding spaces would make them fail.
		String licenseId =  
				AppConfig.getInstance().getStringValue("", StringDecoder.decode("")).trim(); 
		request.setAttribute("", AppConfig.getInstance().getStringValue("", StringDecoder.decode("")).trim()); 


		String userName = worker.getCurrentUserName();
		if (userName == null) {
			userName = ""; 
		}
		// Only exactly level 2 exposes the id, whereas populateStatusAttributes runs for any level
		// of 2 or more.
		if (worker.getAuthorizationLevel() == 2) {
			request.setAttribute(StringDecoder.decode(""), licenseId);
		}

		LicenseChecker lc = new LicenseChecker();
		int statusCode = lc.getLicenseStatus(true);

		RenewalManager rm = new RenewalManager();
		boolean renewalSuccessful = rm.isActivated();
		boolean displayExpiration = false;
		// This flag starts as whether the user is at level 2 or higher; later steps clear or set
		// it.
		boolean userLimitExceeded = (worker.getAuthorizationLevel() >= 2);

		// The following block handles the condition when the product is licensed
		if (lc.isLicensed()) {
			// A licensed product returns here, so neither populateStatusAttributes nor the
			// id-shape checks run for it.
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		// The following block handles condition when the product is not
		// licensed but was renewed successfully
		if (renewalSuccessful) {
			// Only an activated RenewalManager adds the user count and expiry; an expiry of 0 gets
			// a fixed attribute instead of a formatted date.
			int bcLimit = rm.getUserCount();
			request.setAttribute(StringDecoder.decode(""), 
					StringDecoder.decode("") + bcLimit + StringDecoder.decode(""));
			long expirationTime = lc.getExpiryMillis(licenseId, false);
			if (expirationTime == 0) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				request.setAttribute(StringDecoder.decode(""),
						FileUtil.formatDate(lc.getExpiryMillis(licenseId, false)));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}

		// Needs both status 2 from RenewalManager and level 2 or higher; the note is empty when a
		// renewal happened recently.
		if (rm.getLicenseStatus() == 2 && userLimitExceeded) {
			if (SpgSettings.getInstance().isEnabled()) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			String renewalNote = rm.wasRecentlyRenewed() ? "" : StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), renewalNote);
		}

		// isExpired is passed as false, so only the renewed-data branch or the UpdateChecker path
		// can apply.
		populateStatusAttributes(licenseId, false, renewalSuccessful);

		// The following block handles a normal license
		if (licenseId.length() == 31 || licenseId.length() == 41) {
			// A 31-character id is judged by its sixteenth character (index 15): anything but '2'
			// selects the first attribute value.
			if (licenseId.length() == 31) {
				char[] candChars = licenseId.toCharArray();
				if (candChars[15] != '2') {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

				} else {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			} else {
				// A 41-character id is split into tokens; exactly six are required, and the token
				// at index 1 is turned into a status message.
				TokenHolder ap = new TokenHolder(licenseId, "" + ""); 
				if (ap.countTokens() == 6) {
					request.setAttribute(StringDecoder.decode(""), lc.getStatusMessage(ap.getToken(1)));
					displayExpiration = (statusCode == 2 && userLimitExceeded);
				} else {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			}
			// Status codes 2 through 10 clear the flag; for example 5 clears it, while 1 or 11
			// leave it as it was.
			if (statusCode > 1) {
				if (statusCode <= 10)
					userLimitExceeded = false;
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		// The variable is reused here to mean RenewalManager status 2, not activation.
		renewalSuccessful = (rm.getLicenseStatus() == 2);
		if (renewalSuccessful) {
			request.setAttribute(StringDecoder.decode(""), "" + renewalSuccessful);
		}

		// An alternate-key match forces the flag on, overriding any clearing by status code above.
		if (lc.isAltKeyMatched()) {
			userLimitExceeded = true;
		}

		// The two outcomes are exclusive: displayExpiration matters only when the flag ended
		// false.
		if (userLimitExceeded) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			if (displayExpiration) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}

		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
