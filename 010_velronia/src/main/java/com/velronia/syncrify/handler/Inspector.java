/*
 * Handles a license entry flow in which dealWithIt routes on an action parameter to form
 * validation, to a direct license check, or to showing the form. Validated form values are
 * URL-encoded into a query, appended to a configured string and passed to FileUtil.extractValue.
 * An accepted reply, or a license accepted by LicenseManager, is saved to AppConfig under the two
 * key names loaded in the constructor, and then the request goes to worker. Failures lead to the
 * error page, whose path, like the form page's, is loaded once per instance.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.LicenseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

/**
 * <h3>Inspector</h3>
 * This class verifies the license values entered by a new user
 */
public class Inspector extends SyncrifyHandler{
	private String errorPage = FileUtil.loadText(StringDecoder.decode("")); // Jsp page with the error message
	private String formPage = FileUtil.loadText(StringDecoder.decode("")); // Jsp page with the form
	private String primaryKey; // Config key, also used as a form field name
	private String secondaryKey; // Config key, also used as a form field name

	@Override 
	public void dealWithIt() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		String action = null;
		// Any other or missing action shows the form.
		if((action = request.getParameter(StringDecoder.decode(""))) != null && action.equals("")){
			checkFormInputs();
		} else if(action != null && action.equals(StringDecoder.decode(""))){
			verifyCredentials();
		} else {
			showForm();
		}
	}

	/**
	 * Both key names must be loaded before any step runs, because the steps read request
	 * parameters by these names.
	 */
	public Inspector(){
		primaryKey = FileUtil.loadText(StringDecoder.decode(""));
		secondaryKey = FileUtil.loadText(StringDecoder.decode(""));
	}

	/**
	 * Step One: Validate inputs from the form that user submitted. This method only validates
	 * if values look okay.
	 */
	private void checkFormInputs(){
		String username = request.getParameter(StringDecoder.decode(""));
		String licenseId = request.getParameter(StringDecoder.decode(""));
		String partialKey = request.getParameter(this.primaryKey);
		String email = request.getParameter(StringDecoder.decode(""));
		String salaser = request.getParameter(StringDecoder.decode(""));

		// Each failed check appends its own message, so all problems are reported together. A
		// non-empty buffer sends the user back to the form.
		StringBuffer sb = new StringBuffer();
		if(username == null || username.trim().length() == 0){
			sb.append(StringDecoder.decode(""));
		}
		if(licenseId == null || licenseId.trim().length() == 0){
			sb.append(StringDecoder.decode(""));
		}
		if(partialKey == null || partialKey.trim().length() == 0 ){
			sb.append(StringDecoder.decode(""));
		}
		if(email == null || email.trim().length() == 0 || Mailer.isValidAddress(email) == false){
			sb.append(StringDecoder.decode(""));
		}

		if(sb.length() > 0){
			request.setAttribute(StringDecoder.decode(""),sb.toString());
			showForm();
		}else{
			salaser = salaser == null ? "" : salaser; // The value is optional
			// This branch is reached only when the four required fields are non-null, so the trim
			// calls cannot throw.
			submitConfiguration(username.trim(), licenseId.trim(), partialKey.trim(), email.trim(), salaser.trim());
		}
	}

	/**
	 * Step Two: Checks the submitted license values and stores them when they are accepted.
	 */
	private void verifyCredentials(){
		String customerName = request.getParameter(this.primaryKey);
		String licenseId = request.getParameter(this.secondaryKey);
		String licNumOfUsers =request.getParameter(StringDecoder.decode(""));
		int numUsers = 1;
		// A missing or non-numeric count keeps the default of 1, since Integer.parseInt throws
		// NumberFormatException for null too.
		try {
			numUsers = Integer.parseInt(licNumOfUsers);
		} catch (NumberFormatException e) {
		}

		LicenseManager lm = new LicenseManager();
		int result = lm.checkLicenseWithCount(licenseId, customerName, numUsers);  // result of request
		// Only results 1 and 2 are accepted. Any other result shows the error page without saving.
		if(result != 1 && result != 2){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showErrorPage();
			return;
		}
		
		// Both values are updated or added and saved, and then worker takes the request. An
		// InvalidInputException is ignored, and nothing is dispatched by this handler in that
		// case.
		try {
			if (!AppConfig.getInstance().setConfigValue(primaryKey, customerName)) {
				AppConfig.getInstance().addConfigValue(primaryKey, customerName, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue(secondaryKey, licenseId)) {
				AppConfig.getInstance().addConfigValue(secondaryKey, licenseId, (short) 1);
			}
			AppConfig.getInstance().saveConfig();
			worker.run(StringDecoder.decode(""), request, response);
		} catch (InvalidInputException e) {
		}
	}

	private void showErrorPage(){
		dispatchToJsp(this.errorPage);
	}

	private void showForm(){
		// The form receives a stored setting as an attribute before dispatch.
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("", "")); 
		dispatchToJsp(this.formPage);
	}

	/**
	 * Builds the query from the form values, passes it on and stores the returned value when it is accepted.
	 * Shows the error page otherwise.
	 */
	private void submitConfiguration(String userName, String licenseId, String subscription, String emailAddress, String salaser){
		try {
			// Each value is URL-encoded with the named charset. An UnsupportedEncodingException is
			// logged and leads to the error page.
			String str = StringDecoder.decode("") + URLEncoder.encode(userName,"")
			+ StringDecoder.decode("") + URLEncoder.encode(licenseId,"")
			+ StringDecoder.decode("") + URLEncoder.encode(subscription.trim(),"")
			+ StringDecoder.decode("") + URLEncoder.encode(salaser,"")
			+ StringDecoder.decode("") + URLEncoder.encode(emailAddress,"")
			+ StringDecoder.decode("")
			;
			// The configured value is prepended, so the built query ends the string passed to
			// FileUtil.extractValue.
			str = AppConfig.getInstance().getStringValue(StringDecoder.decode("")) + str;
			String results = FileUtil.extractValue(str);
			// A null result, or one that starts with the decoded prefix ignoring case, counts as a
			// rejection and falls through to the error page.
			if(results != null && results.toLowerCase().startsWith(StringDecoder.decode("")) == false){
				// The trimmed partial key goes under primaryKey and the trimmed returned value
				// under secondaryKey.
				if (!AppConfig.getInstance().setConfigValue(this.primaryKey, subscription)) {
					AppConfig.getInstance().addConfigValue(primaryKey, subscription, (short) 1);
				}
				if (!AppConfig.getInstance().setConfigValue(this.secondaryKey, results.trim())) {
					AppConfig.getInstance().addConfigValue(secondaryKey, results.trim(), (short) 1);
				}
				// A third key name is loaded from FileUtil and set as well. saveConfig then
				// persists all three before worker runs, and the early return skips the error
				// page.
				str = FileUtil.loadText(StringDecoder.decode(""));
				if (!AppConfig.getInstance().setConfigValue(str, "")) {
					AppConfig.getInstance().addConfigValue(str, "", (short) 1);
				}
				AppConfig.getInstance().saveConfig();
				worker.run(StringDecoder.decode(""), request, response);
				return;
			}
		} catch (VelroniaException e) {
			// All three exception types are logged the same way and end on the error page below.
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		showErrorPage();
	}
}
