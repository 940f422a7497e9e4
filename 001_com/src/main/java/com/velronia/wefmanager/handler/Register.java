/*
 * Runs product registration for a servlet request. handle picks one of three paths from a request
 * parameter. One path validates the admin and contact fields, posts them to a registration URL
 * read from configuration and stores the returned key. Another checks a hand-entered key against
 * the current user count. Any other value shows the registration form. Both successful paths write
 * the company and key to AppConfig, reset the stored user count, save, refresh LicBean and
 * forward; failures show the manual registration page.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.util.LicenseChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

/**
 * Handles registration related activities
 *
 */
public class Register extends ServletHelperBase {

	/**
	 * These names serve both as request parameter names and as the AppConfig keys that the company
	 * and licence key are stored under.
	 */
	private String companyParam = "company";
	private String licenseKeyParam = "";
	private String registerPage = "Register.jsp";
	private String manualPage = "RegistrationManual.jsp";


	public Register() {
	}

	@Override
	public boolean handle() {

		String sOper = request.getParameter(StringDecoder.decode(""));
		if (sOper != null && sOper.equals("")) {
			validateAndSubmit();

		} else if (sOper != null && sOper.equals(StringDecoder.decode(""))) {
			verifyLicense();

		} else {
			showRegisterPage();
		}
		// Every branch returns false, whichever page was dispatched or forwarded.
		return false;
	}

	private void verifyLicense() {
		String companyValue = request.getParameter(companyParam);
		String licenseKeyValue = request.getParameter(licenseKeyParam);

		// Get the number of users and make sure license key allows that many users
		int count = new RenewalManager().getUserCount();

		// A result of 1 or more counts as a valid key for this company and user count; zero or
		// below sets an error attribute and shows the manual page.
		int nRetVal = new LicenseChecker().checkLicense(licenseKeyValue, companyValue, count);
		if (nRetVal >= 1) {
			try {
				AppConfig.getInstance().setConfigValue(companyParam, companyValue, (short) 1);
				AppConfig.getInstance().setConfigValue(licenseKeyParam, licenseKeyValue, (short) 1);
				AppConfig.getInstance().setConfigValue("userCount", "", (short) 2);	// Reset the user count
				// saveConfig runs only after all three values are set, and LicBean is refreshed
				// after the save.
				AppConfig.getInstance().saveConfig();
				LicBean.getInstance().update();
				worker.forward(StringDecoder.decode(""), request, response);
			} catch (InvalidInputException e) { }

		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showManualPage();
		}
	}


	private void showRegisterPage() {
		request.setAttribute("email", AppConfig.getInstance().getStringValue("adminEmail", ""));
		dispatchToJsp(registerPage);
	}

	private void validateAndSubmit() {
		String adminUsername = request.getParameter(StringDecoder.decode(""));
		String adminPassword = request.getParameter(StringDecoder.decode(""));
		String company = request.getParameter(companyParam);
		String email = request.getParameter("email");
		String phone = request.getParameter("phone");


		// Each failed check appends its own message, so every missing field is reported together.
		// The email must also pass MailUtils.isValidEmail. Any non-empty buffer redisplays the
		// form with the messages as an attribute.
		StringBuffer sb = new StringBuffer();
		if (adminUsername == null || adminUsername.trim().length() == 0) {
			sb.append(StringDecoder.decode(""));
		}
		if (adminPassword == null || adminPassword.trim().length() == 0) {
			sb.append(StringDecoder.decode(""));
		}
		if (company == null || company.trim().length() == 0) {
			sb.append(StringDecoder.decode(""));
		}
		if (email == null || email.trim().length() == 0 || !MailUtils.isValidEmail(email)) {
			sb.append(StringDecoder.decode(""));
		}
		if (sb.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), sb.toString());
			showRegisterPage();
			return;
		}

		// Mark the company name when a license file is already present
		LicenseChecker checker = new LicenseChecker();
		if (checker.getLicenseFile().exists()) {
			// The suffixed name is what gets posted and, on success, stored in configuration.
			company = company + StringDecoder.decode("");
		}
		activateLicense(adminUsername, adminPassword, company, email, phone);
	}

	/**
	 * Posts the registration details to the configured registration URL
	 * and stores the returned license key
	 *
	 */
	private void activateLicense(String adminUsername, String adminPassword, String companyName, String adminEmail, String adminPhone) {
		try {
			// Fixed fragments alternate with UTF-8 URL-encoded values; only the company name is
			// trimmed before encoding.
			String queryString = StringDecoder.decode("")
				+ URLEncoder.encode(adminUsername, "UTF-8")
				 + StringDecoder.decode("")
				+ URLEncoder.encode(adminPassword, "UTF-8")
				+ StringDecoder.decode("")
				+ URLEncoder.encode(companyName.trim(), "UTF-8")
				 + StringDecoder.decode("")
				 + URLEncoder.encode(adminPhone, "UTF-8")
				 + StringDecoder.decode("")
				+ URLEncoder.encode(adminEmail, "UTF-8")
				+ StringDecoder.decode("");
			// The configured base URL is prefixed, so the posted string is the base URL followed
			// by the encoded fields.
			queryString = AppConfig.getInstance().getStringValue(StringDecoder.decode("")) + queryString;
			String postResponse = FileUtil.postRequest(queryString);

			// A null response, or one whose lowercased text starts with the failure prefix, is
			// treated as a rejected registration.
			if (postResponse != null) {
				if (postResponse.toLowerCase().startsWith(StringDecoder.decode(""))) {
					// User registration invalid
					showManualPage();
					return;
				}
				postResponse = postResponse.trim();	// Make sure there are no trailing nor leading spaces
			} else {
				// User registration invalid
				showManualPage();
				return;
			}

			// If we are here, then user registration was a success
			AppConfig.getInstance().setConfigValue(companyParam, companyName, (short) 1);
			// The trimmed response body itself becomes the stored licence key.
			AppConfig.getInstance().setConfigValue(licenseKeyParam, postResponse, (short) 1);
			AppConfig.getInstance().setConfigValue("userCount", "", (short) 2);	// Reset the user count
			AppConfig.getInstance().saveConfig();
			LicBean.getInstance().update();
			worker.forward(StringDecoder.decode(""), request, response);
		} catch (VelroniaException exc) {
			LoggingFW.log(40000, this, exc.getMessage(), exc);
			showManualPage();
		} catch (InvalidInputException exc) {
			LoggingFW.log(40000, this, exc.getMessage(), exc);
			showManualPage();
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			showManualPage();
		}
	}

	private void showManualPage() {
		dispatchToJsp(manualPage);
	}
}
