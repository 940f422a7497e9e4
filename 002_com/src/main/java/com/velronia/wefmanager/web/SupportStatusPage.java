/*
 * Builds request attributes for a license and support status page and forwards to a view; one
 * request action instead asks AutoUpdater to notify the administrator about support expiration and
 * replies with the number it returns. process first runs super.process(), then reads the serial
 * number from SettingsRegistry and combines edition, evaluation status, SOHO and renewal state
 * from LicenseChecker, LicenseChecker2 and LicenseRenewal to choose attributes.
 * updateSupportAttributes covers support expiry and the server limit, and acts only for editions 2
 * and up.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.auth.LicenseChecker2;
import com.velronia.wefmanager.renewal.LicenseRenewal;
import com.velronia.wefmanager.util.AutoUpdater;

public class SupportStatusPage extends BaseActionHandler {
	private final LicenseChecker license = new LicenseChecker();
	
	/**
	 * Below edition 2 nothing is set; SOHO or evaluation sets two fixed attributes and stops;
	 * otherwise expiry, server limit and renewal state are written.
	 */
	private void updateSupportAttributes(String serialNumber, boolean isEvaluation, boolean isSOHOEdition) {
		if (license.getEdition() >= 2) {
			if (isSOHOEdition) {
				request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
				request.setAttribute(unnamed.b.g(""), "");
				return;
			} else if (isEvaluation) {
				request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
				request.setAttribute(unnamed.b.g(""), "");
				return;
			}
			// Verify again when the last verification is more than 5 minutes old
			boolean isVeriyCertificate = LicenseChecker2.getInstance().getLastCheck() < System.currentTimeMillis() - (5 * 60 * 1000);
			if (isVeriyCertificate) {
				LoggingFW.log(10000, this, unnamed.b.g(""));
			}			
			long supportExpiryDate = LicenseChecker2.getInstance().getExpiry(isVeriyCertificate);
			boolean exceedServerLimit = false;
			// If the server-limit check throws, the limit counts as exceeded and the method
			// returns before any expiry attribute is set.
			try {
				exceedServerLimit = LicenseChecker2.getInstance().isServerLimitExceeded(false);
			} catch (ErrorCodeException e1) {
				exceedServerLimit = true;
				request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
				request.setAttribute(unnamed.b.g(""), exceedServerLimit + "");
				return; // No need to continue
			}
			//
			// LETS UPDATE THE SUPPORT ATTRIBUTES
			//
			if (supportExpiryDate < 1000L) {
				request
						.setAttribute(
								unnamed.b.g(""),
								unnamed.b.g(""));
			} else if (supportExpiryDate == 1000L) {
				request
				.setAttribute(
						unnamed.b.g(""),
						unnamed.b.g(""));
				
			} else if (supportExpiryDate < System.currentTimeMillis()) {
				request
						.setAttribute(
								unnamed.b.g(""),
								unnamed.b.g("") + FileUtils.formatDate(supportExpiryDate)
										+ unnamed.b.g(""));
			} else if (supportExpiryDate > 0) {
				request
						.setAttribute(
								unnamed.b.g(""),
								FileUtils.formatDate(supportExpiryDate));
			} else {
				request
				.setAttribute(
						unnamed.b.g(""),
						unnamed.b.g(""));
			}
			request.setAttribute(unnamed.b.g(""), exceedServerLimit + "");
			request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
			// A fresh LicenseRenewal is asked; one more attribute is set only when it is not up to
			// date.
			LicenseRenewal r = new LicenseRenewal();
			if (!(r.isUpToDate())) {
				request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
			}				

		
		}
	}

	@Override
	public boolean process() {
		
		putMessage(unnamed.b.g(""));
		putTable(new String[][]{
				{"", unnamed.b.g("")} , 
				{unnamed.b.g(""), unnamed.b.g("")} 
				});
		
		super.process();
		
		// Notify the administrator about support expiration on request
		String action = request.getParameter(unnamed.b.g(""));
		if (action != null && action.equals(unnamed.b.g(""))) {
			int countInMonths = AutoUpdater.getInstance().notifyAdminAboutSupportExpiration();
			sendResponse(unnamed.b.g("") + countInMonths);
			return true;
		}

		// The rest is the status page
		request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
		// A missing setting becomes an empty string, and trimming keeps the length checks below
		// from counting surrounding spaces.
		String serialNum = SettingsRegistry.getInstance().getValueOr(unnamed.b.g(""), "").trim();
		request.setAttribute("", SettingsRegistry.getInstance().getValueOr(unnamed.b.g(""), "").trim());
		String lic = license.getLicenseKey();
		if (lic == null)
			lic = "";
		if (license.getEdition() == 2)
			request.setAttribute(unnamed.b.g(""), serialNum);
		// A second LicenseChecker supplies evaluation status, serial presence, key descriptions
		// and support expiry for the rest of process.
		LicenseChecker falseLic = new LicenseChecker();
		int isEval = falseLic.getEvaluationStatus(true);
		LicenseRenewal renewal = new LicenseRenewal();
		boolean isSOHO = renewal.isSoho();
		// With a serial number present, four fixed attributes are set and the page is forwarded at
		// once, skipping all support, maintenance and hardware attributes below.
		if (falseLic.hasSerialNumber()) {
			request.setAttribute(unnamed.b.g(""),"");
			request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
			request.setAttribute(unnamed.b.g(""),unnamed.b.g(""));
			request.setAttribute(unnamed.b.g(""), "");
			forwardTo(unnamed.b.g(""));
			return true;
		}

		boolean supportUnlimited = true;
		if (isSOHO) {
			request.setAttribute(
					unnamed.b.g(""),
					unnamed.b.g("")
							+ renewal.getVersionNumber() + unnamed.b.g(""));
			// A support expiry of 0 selects a fixed message; any other value is formatted as a
			// date and a second attribute is set.
			if (falseLic.getSupportExpiry(serialNum, false) == 0L) {
				request
						.setAttribute(unnamed.b.g(""),
								unnamed.b.g(""));
			} else {
				request.setAttribute(unnamed.b.g(""), FileUtils
						.formatDate(falseLic.getSupportExpiry(serialNum, false)));
				request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
			}
		}

		//
		// LETS UPDATE THE SUPPORT ATTRIBUTES
		//
		
		supportUnlimited = license.getEdition() >= 2;
		// supportUnlimited now means edition 2 or higher; it may later be cleared by evaluation
		// status 2 to 10 and set again by hasUnlimitedSupport.
		if (renewal.getEvaluationType() == 2 && supportUnlimited) {
			if (VelroniaPaymentGateway.getInstance().isAvailable()) {
				request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
			}
			// A purchased renewal gets an empty purchase option.
			String purchaseOption = renewal.isPurchased() ? "" : unnamed.b.g("");
			request.setAttribute(unnamed.b.g(""), purchaseOption);
		}
		// With false passed for evaluation, updateSupportAttributes can stop early only for SOHO.
		updateSupportAttributes(serialNum, false, isSOHO);

		//
		// LETS UPDATE THE MAINTENANCE ATTRIBUTES
		//
		
		boolean evalWithSupport = false;
		// Only serials of 31 or 41 characters get a key description. Example: a 31-character
		// serial is classed by whether index 15 is '2'; a 41-character one must split into exactly
		// 6 tokens, and token 1 is described by getKeyDescription.
		if (serialNum.length() == 31 || serialNum.length() == 41 ) {
			if (serialNum.length() == 31) {
				String str16;
				char chars[] = serialNum.toCharArray();
				str16 = chars[15] == '2' ? unnamed.b.g("") : unnamed.b.g("");
				request.setAttribute(unnamed.b.g(""), str16);
				
			} else {
				Tokenizer t = new Tokenizer(serialNum, "");
				int supportTokenCount = 6;
				if (t.countTokens() == supportTokenCount) {
					request.setAttribute(unnamed.b.g(""), falseLic.getKeyDescription(t.getToken(1)));
					// evalWithSupport is true only when the evaluation status is 2 and the edition
					// is 2 or higher.
					evalWithSupport = isEval == 2 && supportUnlimited;
				} else {
					request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
				}
			}

			// Evaluation status 2 to 10 inclusive clears supportUnlimited, but only for 31- or
			// 41-character serials.
			if (isEval > 1 && isEval <= 10) {
				supportUnlimited = false;
			}
		} else {
			request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
		}
		request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));

		if (renewal.getEvaluationType() == 2) {
			request.setAttribute(unnamed.b.g(""), "true");
		}

		// Unlimited support from the license overrides every earlier decision on supportUnlimited.
		if (falseLic.hasUnlimitedSupport()) {
			supportUnlimited = true;
		}
		
		//
		// LETS UPDATE THE HARDWARE MOVE ATTRIBUTES
		//
		
		if (supportUnlimited) {
			// Otherwise a value is set only for an evaluation with support, and the attribute
			// stays unset in all other cases.
			request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
		} else {
			if (evalWithSupport)
				request.setAttribute(unnamed.b.g(""), unnamed.b.g(""));
		}
		
		forwardTo(unnamed.b.g(""));
		return true;
	}

}
