/*
 * Handles product registration requests along one of three paths: showing the registration form,
 * checking the submitted contact details and fetching a license online, or activating a license
 * key typed in by hand. On success, both license paths store the company and license key in the
 * application configuration, save it, refresh the LicBean singleton and pass the request to the
 * "config" handler. On failure they dispatch to a manual registration page. The constructor sets
 * the page and parameter names, and request, response and worker are inherited from
 * BaseRequestHandler.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.LicenseManager2;
import com.velronia.wefmanager.z.LicenseRenewal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

public class Register extends BaseRequestHandler {
	private String registerPage;
	private String companyField;
	private String manualPage = "RegistrationManual.jsp";
	private String licenseField;

	/**
	 * Used for the first view and again after validation errors; it prefills the email field from
	 * the configured adminEmail, or an empty string when that is unset.
	 */
	private void showRegisterForm() {
		request.setAttribute("email", AppConfig.getInstance().getStringValue("adminEmail", ""));
		dispatchToJsp(registerPage);
	}

	private void activateLicense() {
		String company = request.getParameter(companyField);
		String origLicKey = request.getParameter(licenseField);
		LicenseRenewal lic = new LicenseRenewal();
		// The seat count comes from LicenseRenewal rather than from the request, and validateKey
		// checks it together with the key and company.
		int userCount = lic.getSeatCount();

		LicenseManager2 lm = new LicenseManager2();
		int result = lm.validateKey(origLicKey, company, userCount);
		// Any result below 1, such as 0 or -1, counts as a rejected key: an attribute is set and
		// the manual page is shown.
		if (result < 1) {
			request.setAttribute(StringDecoder.d(""), StringDecoder.d(""));
			showManualRegistration();
		}
		else {
			try {
				// The same field names serve as both request parameter names and configuration
				// keys.
				AppConfig.getInstance().setConfigValue(companyField, company, (short) 1);
				AppConfig.getInstance().setConfigValue(licenseField, origLicKey, (short) 1);
				AppConfig.getInstance().setConfigValue("userCount", "", (short) 2);
				AppConfig.getInstance().saveConfig();
				LicBean.getInstance().update();
				worker.invokeHandler("config", request, response);
			} catch (InvalidInputException e) { return; }
		}
	}

	@Override
	public boolean handle() {
		// A null or unmatched value falls through to the plain registration form.
		String abc = request.getParameter(StringDecoder.d(""));

		if (abc != null && abc.equals("")) {
			submitRegistration();
		} else if (abc != null && abc.equals(StringDecoder.d(""))) {
			activateLicense();
		} else {
			showRegisterForm();
		}
		// Every path returns false.
		return false;
	}

	/**
	 * Constructor
	 */
	public Register() {
		registerPage = "Register.jsp";
		companyField = "company";
		// licenseField names both the request parameter read in activateLicense and the
		// configuration key written on success.
		licenseField = "";
	}

	private void submitRegistration() {
		String firstName = request.getParameter(StringDecoder.d(""));
		String lastName = request.getParameter(StringDecoder.d(""));
		String company = request.getParameter(companyField);
		String email = request.getParameter("email");
		String phone = request.getParameter("phone");
		StringBuffer errorList = new StringBuffer();

		// All four checks run, so messages accumulate and the form shows every problem at once;
		// phone is not checked.
		if (firstName == null || firstName.trim().length() == 0) {
			errorList.append(StringDecoder.d(""));
		}
		if (lastName == null || lastName.trim().length() == 0) {
			errorList.append(StringDecoder.d(""));
		}
		if (company == null || company.trim().length() == 0) {
			errorList.append(StringDecoder.d(""));
		}
		// Email must be non-blank and also pass Mailer.isValidEmail.
		if (email == null || email.trim().length() == 0 || !Mailer.isValidEmail(email)) {
			errorList.append(StringDecoder.d(""));
		}

		// Any error redisplays the form and skips the online request.
		if (errorList.length() > 0) {
			request.setAttribute(StringDecoder.d(""), errorList.toString());
			showRegisterForm();
			return;
		}

		// If there are no errors, submit the form
		if (new LicenseManager2().getLicenseFile().exists()) {
			// When a license file already exists, a fixed suffix is added to the company before it
			// is sent and stored.
			company += StringDecoder.d("");
		}
		registerOnline(firstName, lastName, company, email, phone);
	}

	private void showManualRegistration() {
		dispatchToJsp(manualPage);
	}

	/**
	 * Requests a license for the given contact details and stores it in the
	 * configuration; falls back to manual registration on failure.
	 */
	private void registerOnline(String firstName, String lastName, String company, String email, String phone) {
		try {
			// The query is built by appending the URL-encoded values, in the order first name,
			// last name, trimmed company, phone, email, between fixed fragments, then prefixed
			// with a configured base address.
			StringBuffer urlBuffer = new StringBuffer(StringDecoder.d(""));
			urlBuffer.append(URLEncoder.encode(firstName, "UTF-8"));
			urlBuffer.append(StringDecoder.d(""));
			urlBuffer.append(URLEncoder.encode(lastName, "UTF-8"));
			urlBuffer.append(StringDecoder.d(""));
			urlBuffer.append(URLEncoder.encode(company.trim(), "UTF-8"));
			urlBuffer.append(StringDecoder.d(""));
			urlBuffer.append(URLEncoder.encode(phone, "UTF-8"));
			urlBuffer.append(StringDecoder.d(""));
			urlBuffer.append(URLEncoder.encode(email, "UTF-8"));
			urlBuffer.append(StringDecoder.d(""));
			String url = AppConfig.getInstance().getStringValue(StringDecoder.d("")) + urlBuffer.toString();
			String lic = FileUtils.fetchText(url);
			// A null response, or one starting with a fixed marker (ignoring case), is treated as
			// a refusal.
			if (lic == null || lic.toLowerCase().startsWith(StringDecoder.d(""))) {
				showManualRegistration();
			} else {
				AppConfig.getInstance().setConfigValue(companyField, company, (short) 1);
				// The license is stored trimmed, while the company is stored as passed in,
				// including any suffix.
				AppConfig.getInstance().setConfigValue(licenseField, lic.trim(), (short) 1);
				AppConfig.getInstance().setConfigValue("userCount", "", (short) 2);
				AppConfig.getInstance().saveConfig();
				LicBean.getInstance().update();
				worker.invokeHandler("config", request, response);
			}
		} catch (VelroniaException e) {
			// Each of the three failure types is logged at level 40000 and falls back to the
			// manual page.
			LoggingFW.log(40000, this, e.getMessage(), e);
			showManualRegistration();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			showManualRegistration();
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			showManualRegistration();
		}
	}
}
