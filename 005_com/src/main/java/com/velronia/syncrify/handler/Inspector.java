/*
 * Handles license registration and verification requests using settings kept in AppConfig. An
 * action parameter selects one of three paths: validate the form and register online, check a
 * serial against a license locally with LicenseManager, or show the current status. Both
 * registration and verification store the serial and license under the two keys set in the
 * constructor, and those same keys also name the matching request parameters. Success forwards to
 * a fixed page; failure goes back to the form or status page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.LicenseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

public class Inspector extends SyncrifyHandler {
	private String jspPath = CommonUtil.normalize(StringDecoder.decode(""));
	private String primaryConfigKey, secondaryConfigKey;
	private String statusJspPath = CommonUtil.normalize(StringDecoder.decode(""));
	
	private void showPage(){
		dispatchToJsp(jspPath);
	}

	/**
	 * The two normalised keys serve both as config keys and as request parameter names, so both
	 * pages read and write the same fields.
	 */
	public Inspector(){
		primaryConfigKey = CommonUtil.normalize( StringDecoder.decode(""));
		secondaryConfigKey = CommonUtil.normalize( StringDecoder.decode(""));		
	}
	
	private void saveSettings(String emailId, String authCode, String licenseCode, String customer, String webProduct) {
		
		try {
			// emailId is reused to build the request URL: each field is URL-encoded and appended
			// as a parameter, and the base URL from config is then placed in front.
			emailId = StringDecoder.decode("") + URLEncoder.encode( emailId, "");
			emailId += StringDecoder.decode("") + URLEncoder.encode( authCode, "");
			emailId += StringDecoder.decode("") + URLEncoder.encode( licenseCode.trim(), "");
			emailId += StringDecoder.decode("") + URLEncoder.encode( webProduct, "");
			emailId += StringDecoder.decode("") + URLEncoder.encode( customer, "");
			emailId += StringDecoder.decode("");
			emailId = AppConfig.getInstance().getStringValue(StringDecoder.decode("")) + emailId;
			
			String content = CommonUtil.fetchUrl(emailId);
			// The fetched reply is accepted when it is non-null and does not start with a specific
			// prefix, compared in lower case. The license code and the trimmed reply are then
			// stored.
			if( content != null && !content.toLowerCase().startsWith(StringDecoder.decode(""))) {
				if( !AppConfig.getInstance().setConfigValue(primaryConfigKey, licenseCode)){
					AppConfig.getInstance().addConfigValue(primaryConfigKey, licenseCode, (short) 1);
				}
				
				if( !AppConfig.getInstance().setConfigValue(secondaryConfigKey, content.trim())){
					AppConfig.getInstance().addConfigValue(secondaryConfigKey, content.trim(), (short) 1);
				}
				
				String configKeyServer = CommonUtil.normalize(StringDecoder.decode(""));
				// A third key is set to an empty value on each successful registration.
				if( !AppConfig.getInstance().setConfigValue(configKeyServer, "")){
					AppConfig.getInstance().addConfigValue(configKeyServer, "", (short) 1);
				}
				
				
				AppConfig.getInstance().saveConfig();
				
				dispatchToJsp("");
				return;
			}
		} catch (VelroniaException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		} catch (InvalidInputException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		} catch (UnsupportedEncodingException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		} 
		
		// Any caught exception or rejected reply falls through to the registration form again.
		showPage();
	}
	
	private void validateForm() {
		String emailId = request.getParameter(StringDecoder.decode(""));
		String authCode = request.getParameter(StringDecoder.decode(""));
		String licenseCode = request.getParameter(primaryConfigKey);
		String customer = request.getParameter(StringDecoder.decode(""));
		String webProduct = request.getParameter(StringDecoder.decode(""));
		
		StringBuffer errorMessage = new StringBuffer();
		// Every missing field adds its own message, so the user sees all problems at once. The
		// customer value must also parse as an email address.
		if( emailId == null || emailId.trim().length() == 0 ){
			errorMessage.append(StringDecoder.decode(""));
		}
		if( authCode == null || authCode.trim().length() == 0 ){
			errorMessage.append(StringDecoder.decode(""));
		}
		if( licenseCode == null || licenseCode.trim().length() == 0 ){
			errorMessage.append(StringDecoder.decode(""));
		}

		if( customer == null || customer.trim().length() == 0 || !EmailAddressUtil.isValidAddress(customer)){
			errorMessage.append(StringDecoder.decode(""));
		}
		
		
		if( errorMessage.length() > 0){
			request.setAttribute(StringDecoder.decode(""), errorMessage.toString());
			showStatus();
		} else{
			// The product value is optional and becomes empty when absent; every other value is
			// trimmed before saving.
			if( webProduct == null) { webProduct = ""; }
			saveSettings( emailId.trim(), authCode.trim(), licenseCode.trim(), customer.trim(), webProduct.trim());
		}
	}
	
	private void showStatus() {
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue( "", ""));
		dispatchToJsp(statusJspPath);
	}
		
	
	@Override
	public void dealWithIt(){
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		String action = request.getParameter(StringDecoder.decode(""));
		if( action != null && action.equals( "")){
			validateForm();
		} else if( action != null && action.equals( StringDecoder.decode(""))) {
			verifyCredentials();
		} else {
			showStatus();
		}
	}
	
	private void verifyCredentials(){
		
		String serialKey = request.getParameter(primaryConfigKey);
		String licenseCode = request.getParameter(secondaryConfigKey);
		String numberOfUsers = request.getParameter(StringDecoder.decode(""));
		int maxUsers = 1;
		
		// A missing or non-numeric user count leaves maxUsers at 1, because Integer.parseInt
		// throws NumberFormatException for null too.
		try { maxUsers = Integer.parseInt( numberOfUsers); } catch ( NumberFormatException ex ){}
		
		LicenseManager slm = new LicenseManager();
		
		int result = slm.matchSerialLicense( licenseCode, serialKey, maxUsers);
		// Results 1 and 2 are both accepted and store the serial and license; any other result
		// shows an error on the form.
		if( result == 1 || result == 2){
			try{
				if( !AppConfig.getInstance().setConfigValue(primaryConfigKey, serialKey)){
					AppConfig.getInstance().addConfigValue(primaryConfigKey, serialKey, (short) 1);
				}
				if( !AppConfig.getInstance().setConfigValue(secondaryConfigKey, licenseCode)){
					AppConfig.getInstance().addConfigValue(secondaryConfigKey, licenseCode, (short) 1);
				}
				
				AppConfig.getInstance().saveConfig();
				
				dispatchToJsp("");
				
			} catch ( InvalidInputException ex){
				
			}
				
		} else {
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
			showPage();
		}
	}

}
