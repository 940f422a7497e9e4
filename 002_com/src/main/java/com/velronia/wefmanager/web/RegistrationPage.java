package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.renewal.LicenseRenewal;
import unnamed.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Run the registration process here. This is used to register the copy of the software through
 * the Discovery Server.
 */
public class RegistrationPage extends RequestHandler {

	private String registerPage = "Register.jsp";
	private String manualPage = "RegistrationManual.jsp";
	
	private String companyParam = "company";
	private String emailParam = "";

	/**
	 * Validates the form parameters and submits the registration.
	 */
	private void validateRegistration() {
		
		// Get all form parameters
		String fname = request.getParameter( StringDecoder.decode("") );
		String lname = request.getParameter( StringDecoder.decode("") );
		String company = request.getParameter( companyParam );
		String email = request.getParameter( StringDecoder.decode("") );
		String purpose = request.getParameter( StringDecoder.decode("") );
		
		StringBuffer buff = new StringBuffer();
		if ( fname==null || fname.trim().length()==0 ){
			buff.append( StringDecoder.decode("") );
		}
		if ( lname==null || lname.trim().length()==0 ){
			buff.append( StringDecoder.decode("") );
		}
		if ( company==null || company.trim().length()==0 ){
			buff.append( StringDecoder.decode("") );
		}
		if ( email==null || email.trim().length()==0 ||	!ContentTypeParser.isValidEmailAddress( email ) ){
			buff.append( StringDecoder.decode("") );
		}
		
		// Inform user about the messages and take user to the form
		if ( buff.length()>0 ){
			request.setAttribute( StringDecoder.decode(""), buff.toString() );
			showRegisterPage();
			return;
		}
		
		// Now, we are here because all the input parameters are valid
		// Now go to discovery sever and do the registration

		LicenseChecker rk = new LicenseChecker();
		if ( rk.getLicenseFile().exists() ){
			company = company + StringDecoder.decode("");
		}
		submitRegistration( fname, lname, company, email, purpose );
	}
	/**
	 * Take user to the manual registration page
	 */
	private void forwardToManual(){
		redirectTo(manualPage );
	}

	/**
	 * Main process method for RegistrationPage class
	 */
	@Override
	public boolean process() {
        String mode = request.getParameter( StringDecoder.decode("") );
		if ( mode!=null && mode.equals( "" ) ){
			validateRegistration();
		} else if ( mode!=null && mode.equals( StringDecoder.decode("") ) ) {
			finishRegistration();
		} else {
			showRegisterPage();
		}
		return false;
	}
	
	/**
	 * Validates a license submitted through the manual registration page and stores it.
	 */
	private void finishRegistration(){
		
		String company = request.getParameter( companyParam );
		String email = request.getParameter( emailParam );
		int userCount = new LicenseRenewal().getUserCount();
		LicenseChecker checker = new LicenseChecker();
		int status = checker.validateKey( email, company, userCount );
		if ( status>=1 ){
			try {
				SettingsRegistry.getInstance().setIfAbsent( companyParam, company, (short) 1 );
				SettingsRegistry.getInstance().setIfAbsent( emailParam, email, (short) 1 );
				SettingsRegistry.getInstance().setIfAbsent( "userCount", "", (short) 2 );
				SettingsRegistry.getInstance().save();
				
				LicenseLimits.getInstance().reload();		// Reload the Limits, allowing new settings to be applied.
				pageRenderer.render(StringDecoder.decode(""), request, response );
			} catch (AppCheckedException e) {
				// Settings could not be stored; nothing is shown
				return;
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") );
			forwardToManual();
		}
	}

	/**
	 * Show the registration page with the pre-registered info.
	 */
	private void showRegisterPage(){
		String preRegisteredEmail = SettingsRegistry.getInstance().getValueOr("adminEmail", "" );
		request.setAttribute( StringDecoder.decode(""), preRegisteredEmail );

		redirectTo( registerPage );
	}

	/**
	 * Will post to the discovery server. It does not require a license key and retrieves it from the discovery server
	 */
	private void submitRegistration( String fname, String lname, String company, String email, String purpose ){
		String result = "";
		try {
			
			fname = StringDecoder.decode("" ) + URLEncoder.encode(fname, "UTF-8"); 
			lname = StringDecoder.decode("" ) + URLEncoder.encode(lname, "UTF-8"); 
			String companyPart = StringDecoder.decode("" ) + URLEncoder.encode(company.trim(), "UTF-8"); 
			purpose = StringDecoder.decode("" ) + URLEncoder.encode(purpose, "UTF-8");
			email =  StringDecoder.decode("" ) + URLEncoder.encode(email, "UTF-8"); 

			result = fname + lname + companyPart + purpose + email + StringDecoder.decode("");
			String url = SettingsRegistry.getInstance().getString( StringDecoder.decode("") ) + result;

			String discoveryResponse = new com.velronia.http.client.HttpClient( 30000 ).getText( url );
			if ( discoveryResponse==null || discoveryResponse.toLowerCase().startsWith(StringDecoder.decode("")) ){
				forwardToManual();
				return;
			}
			
			SettingsRegistry.getInstance().setIfAbsent( companyParam, company, (short) 1 );
			SettingsRegistry.getInstance().setIfAbsent( emailParam, discoveryResponse.trim(), (short) 1 );
			SettingsRegistry.getInstance().setIfAbsent( "userCount", "", (short) 2 );
			SettingsRegistry.getInstance().save();
			
			LicenseLimits.getInstance().reload();		// Reload the Limits, allowing new settings to be applied.
			pageRenderer.render(StringDecoder.decode(""), request, response );
			
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			forwardToManual();
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			forwardToManual();
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			forwardToManual();
		}
	}
}
