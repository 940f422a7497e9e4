/*
 * Checks license keys entered on the registration page and registers licenses, storing them
 * through LicenseManager2 and then enabling every registered rule set. handleRequest decodes the
 * serial with LicenseKeyCodec, rebuilds a checksum from the decoded parts and stores the license
 * only if the checksum equals the user's registration code. processRegistration encodes the
 * license and submits it through submitRegistration, first to a primary server and then to a
 * backup when the status is -20. Status 1 stores the license; -20 puts the encoded key on the
 * request and shows the registration page. All methods share the servlet request, reading
 * parameters from it and returning results as attributes on it.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.LicenseKeyCodec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.util.LicenseManager2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Handles registration activities
 */
public class RegistrationHandler {

	/**
	 * View shown on each failure path of handleRequest and when neither server can be reached.
	 */
	final private static String registrationPage = "RegSerialManual.jsp";

	/**
	 * Used as the request parameter read in handleRequest, and also as both the reply element and
	 * the request attribute in submitRegistration.
	 */
	final private static String regCodeParam = "regCode";

	/**
	 * Set once in the constructor; every method reads parameters from it or sets attributes on it.
	 */
	private HttpServletRequest request;

	private static final String prevDateAttr = "prevDate";
	private static final String EMPTY = "";
	
	public RegistrationHandler(HttpServletRequest request) {
		this.request = request;
	}

	public HandlerResponse handleRequest() {
		HandlerResponse result = new HandlerResponse(request);

		LicenseKeyCodec codec = new LicenseKeyCodec();
		String serialNo = request.getParameter(StringDecoder.decode(""));
		// The code must be an integer string: Integer.parseInt throws NumberFormatException before
		// any other check runs.
		int regCode = Integer.parseInt(request.getParameter(regCodeParam));

		if (serialNo == null || serialNo.isEmpty()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			result.setView(registrationPage);
			return result;
		}

		// These buffers are out-parameters that decodeLicense fills with the decoded parts of the
		// serial.
		StringBuffer site = new StringBuffer();
		StringBuffer serial = new StringBuffer();
		StringBuffer buforg = new StringBuffer();
		StringBuffer userCount = new StringBuffer();
		StringBuffer expiryDates = new StringBuffer();

		int status = codec.decodeLicense(serialNo, site, serial, buforg, userCount, expiryDates);

		// Only a decode status of 1 counts as a valid serial.
		if (status != 1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			result.setView(registrationPage);
			return result;
		}

		int checksum = (site.toString()+serial.toString()+buforg.toString() + StringDecoder.decode("")).hashCode();
		// Example: a hash of -48213 gives a checksum of 48213, which is compared against the
		// integer the user typed.
		if (checksum < 0)	checksum = checksum * -1;		// Negative hash codes are made positive
		
		if (regCode != checksum) {	// If the registration code entered by the user does not match
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			result.setView(registrationPage);
			return result;	
		}
		
		// userCount must hold an integer string, because parseInt throws otherwise. Storing also
		// triggers reloadRules.
		storeRegistration(site.toString(), serial.toString(), Integer.parseInt(userCount.toString()));
		return result;
	}

	/**
	 * Returns the status element from the server reply. It returns -20 when the post throws
	 * IOException or when the reply has no numeric status, and copies reply details onto the
	 * request for status 2 and status 1.
	 */
	public int submitRegistration(String server, String site, String serial, int numUsers, boolean repairKey) {
		LicenseKeyCodec codec = new LicenseKeyCodec();
		String q = codec.encodeLicense(site, serial,  numUsers, 3, true);
		
		try {
			HttpClient client = new HttpClient();

		    Map<String, String> params = new HashMap<String, String>();
		    params.put(StringDecoder.decode(""), q);
		    params.put("", repairKey ? "" : "");
		    
		    String response = client.postTextEncoded(server, params, "UTF-8", 10000);
		    XmlConfig config = new XmlConfig(response);
		    // A -20 fallback matches the IOException path, so processRegistration treats an
		    // unreadable reply like an unreachable server and tries the backup.
		    int status = TGlob.strToInt(config.getValue("status"), -20);
		    
		    if (status == 2) {
		    	String prevDate = config.getValue(prevDateAttr);
		    	String errMsg = config.getValue("");
				long prevDateL = TGlob.strToLong(prevDate, -1);
				// A missing or non-numeric date gives -1, and a non-positive date is shown as
				// "Unknown".
				if (prevDateL > 0) {
					request.setAttribute(prevDateAttr, TGlob.formatDateOnly(prevDateL));
				} else {
					request.setAttribute(prevDateAttr, "Unknown");
				}
				request.setAttribute("", errMsg);
				return status;

		    } else if (status == 1) {
		    	// On success the server's registration code is passed on as a request attribute.
		    	String regCode = config.getValue(regCodeParam);
		    	request.setAttribute(regCodeParam, regCode);
		    }
		    
		    return status;

		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return -20;
		}
	}
	
	/**
	 * If the license check result differs from the compared value, the rule sets are left
	 * unchanged. Otherwise every registered rule set is enabled and told of a profile change.
	 */
	public void reloadRules() {
		if (LicenseManager2.getInstance().checkLicense(true).equals("") == false) {
			return;
		}
												
		Enumeration<RulesEngine> en = RulesRegistry.getInstance().getRuleSets();
		while (en.hasMoreElements()) {
			RulesEngine re = en.nextElement();
			re.setEnabled(true);
			re.propagateProfileChange();
		}
	}

	private void storeRegistration(String site, String serialNo, int numUsers) {
		// The license is saved before reloadRules, whose license check decides whether the rule
		// sets are enabled.
		LicenseManager2.getInstance().saveLicense(site, serialNo, numUsers);
		reloadRules();
	}


	public HandlerResponse processRegistration(String site, String serial, int numUsers) {

	    String server = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	    String serverBackUp = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		HandlerResponse result = new HandlerResponse(request);

		// A negative user count returns a response with no view set, without submitting or storing
		// anything.
		if (numUsers < 0) {
			return result;
		}

		boolean repairKey = request.getParameter(StringDecoder.decode("")) != null ? request.getParameter(StringDecoder.decode("")).equals("") : false;

		int status;
		
		// When this system property matches the compared value, submission is skipped and the
		// status is forced to 1.
		if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))==false) {
			status = submitRegistration(server, site, serial, numUsers, repairKey);	// Primary
			// Only -20 triggers the backup server; a status of 2 or any other value from the
			// primary is final.
			if (status == -20) {
				status = submitRegistration(serverBackUp, site, serial, numUsers, repairKey);				// Backup
			}
		} else {
			status = 1;	// Submission to the registration server is skipped
		}

		if (status == 1) {
			storeRegistration(site, serial, numUsers);
			return result;

		} else if (status == 2) {
			result.setView(StringDecoder.decode(""));

		} else if (status == -20) {
			LicenseKeyCodec codec = new LicenseKeyCodec();
			// The license is encoded with the same arguments as submitRegistration, so the page
			// receives the same key that was sent.
			String q = codec.encodeLicense(site, serial,  numUsers, 3, true);
			request.setAttribute(StringDecoder.decode(""), q);
			result.setView(registrationPage);
		} else {
			result.setView(StringDecoder.decode(""));
		}

		return result;
	}

}
