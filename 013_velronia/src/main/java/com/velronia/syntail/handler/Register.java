package com.velronia.syntail.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syntail.support.LicenseChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Registers the product. The first name, last name, company name, phone and email
 * are sent to the configured registration URL in one network call. If the reply is
 * not null and does not start with "error", it is saved as the serial number.
 */
public class Register extends WorkerHandler {

	private String manualRegistrationPage = "RegistrationManual.jsp";
	private String registrationPage = "Register.jsp";
	
	private String companyParam = "company";
	private String snParam = "sn";
	
	/**
	 * To show the registration form, show the form to get the necessary parameters
	 */
	private void showRegistrationForm() {
		// Pre-populate the registration form with administrator email
		String email = AppConfig.getInstance().getStringValue("adminEmail", "");
		request.setAttribute("email", email);		
 		dispatchToJsp(registrationPage);
	}
	
	/**
	 * Handle the operation
	 */
	@Override
	public boolean handle() {
		String st = request.getParameter("st");
		if(st != null && st.equals("1")) {
			String firstName = request.getParameter("firstName");
			String lastName = request.getParameter("lastName");
			String company = request.getParameter(companyParam);
			String email = request.getParameter("email");
			String phone = request.getParameter("phone");

			StringBuffer accumulator = new StringBuffer();
			if(firstName == null || firstName.trim().length() == 0) {
				accumulator.append("First name is empty<br>");
			}
			if(lastName == null || lastName.trim().length() == 0) {
				accumulator.append("Last name is empty<br>");
			}
			if(company == null || company.trim().length() == 0) {
				accumulator.append("Company name is empty<br>");
			}
			if(email == null || email.trim().length() == 0 || JavaMailWrapper.isValidEmail(email) == false) {
				accumulator.append("Email is not valid<br>");
			}
			
			if(accumulator.length() > 0) {
				request.setAttribute("errorMessage", accumulator.toString());
				showRegistrationForm();
				return false;
			}
			registerOnline(firstName, lastName, company, email, phone);
		}
		else if(st != null && st.equals("2")) {
			// -----------------------------------
			// Registration failed. User has the
			// serial number and manually entered
			// it
			// -----------------------------------
			String company = request.getParameter(companyParam);
			String sn = request.getParameter(snParam);
			new LicenseChecker();
			int status = LicenseChecker.validateLicense(sn, company);
			if( status == 1 || status == 2 ) {
				// Serial number good. Save SN and Company name 
				try {
					boolean success = AppConfig.getInstance().setConfigValue(companyParam, company);
					if(success == false) {
						AppConfig.getInstance().addConfigValue(companyParam, company, (short) 1);
					}
					
					success = AppConfig.getInstance().setConfigValue(snParam, sn);
					if(success == false) {
						AppConfig.getInstance().addConfigValue(snParam, sn, (short) 1);
					}
					
					AppConfig.getInstance().saveConfig();
					
					// Serial number applied successfully, now go to the configuration page
			 		worker.processRequest("config", request, response);
				} catch (InvalidInputException exc) {}
			} else {
				// Show the manual registration page with an error
				request.setAttribute("dispError", "true");
				showManualRegistration();
			}
		}
		else {
			// -----------------------------------
			// Request does not have any parameter
			// Show the form
			// -----------------------------------
			showRegistrationForm();
		}
		return false;
	}

	
	/**
	 * Register online and save the returned serial number
	 * @param firstName
	 * @param lastName
	 * @param company
	 * @param email
	 * @param phone
	 */
	private void registerOnline(String firstName, String lastName, String company, String email, String phone) {
		try {
			String baseUrl = "SynaMan.do?firstName=" + URLEncoder.encode(firstName, "UTF-8")
					+ "&lastName=" + URLEncoder.encode(lastName, "UTF-8")
					+ "&company=" + URLEncoder.encode(company.trim(), "UTF-8")
					+ "&phone=" + URLEncoder.encode(phone, "UTF-8")
					+ "&email=" + URLEncoder.encode(email, "UTF-8")
					+ "&vr=2"
					+ "&progName=SynTail";
			
			String url = AppConfig.getInstance().getStringValue("velroniaUrl") + baseUrl;
			String sn = TGlob.fetchUrl(url);

			if(sn != null && sn.toLowerCase().startsWith("error") == false) {
				boolean success = AppConfig.getInstance().setConfigValue(companyParam, company);
				if(success == false) { AppConfig.getInstance().addConfigValue(companyParam, company, (short) 1); }
				
				success = AppConfig.getInstance().setConfigValue(snParam, sn.trim());
				if(success == false) { AppConfig.getInstance().addConfigValue(snParam, sn.trim(), (short) 1); }

				AppConfig.getInstance().saveConfig();
		 		worker.processRequest("home", request, response);
			}
			else {
				showManualRegistration();
			}
		} catch (VelroniaException exc) {
			LoggingFW.log(40000, this, exc.getMessage(), exc);
	 		showManualRegistration();
		} catch (InvalidInputException exc) {
			LoggingFW.log(40000, this, exc.getMessage(), exc);
	 		showManualRegistration();
		} catch (UnsupportedEncodingException exc) {
			LoggingFW.log(40000, this, exc.getMessage(), exc);
	 		showManualRegistration();
		}
	}

	
	/**
	 * Show the information page with link to manually register
	 */
	private void showManualRegistration() {
 		dispatchToJsp(manualRegistrationPage);
	}

}
