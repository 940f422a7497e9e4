/*
 * Registers a company name and serial number, either from a pasted license string or from form
 * fields checked locally and then online. handle picks the path from one request parameter, and
 * every success ends in saveSerialConfig. The online check tries one server URL and tries a second
 * only when the first gives -20. Its status then chooses the next step: 1 saves, 2 shows the
 * revoke page, -20 shows the manual page, and anything else is logged as a server error.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.LicenseKeyCodec;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.util.LicenseChecker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static unnamed.StringDecoder.decode;

public class EnterSerialNumber extends SynaManHandler {

    private static final String PREV_DATE = "prevDate";
    private static final String MANUAL_PAGE = "RegSerialManual.jsp";
    private static final String REVOKE_PAGE = "RegSerialRevoke.jsp";

    private static final String REG_CODE = "regCode";
    private static final String EMPTY_VALUE = "";

    /**
     * Accepts a license string produced elsewhere: it is split into company, serial, extra, user
     * count and key, and kept only if its hash matches the numeric regCode parameter. regCode is
     * parsed before the empty-input check, so a missing or non-numeric regCode throws
     * NumberFormatException first.
     */
    private void submitManualSerial()  {

    	LicenseKeyCodec codec = new LicenseKeyCodec();
		String clearInput = request.getParameter (decode(EMPTY_VALUE));
		int fromPage = Integer.parseInt (request.getParameter (REG_CODE));

		if (clearInput == null || clearInput.isEmpty()) {
			request.setAttribute("errorMsg", decode(EMPTY_VALUE));
			dispatchToJsp(MANUAL_PAGE);
			return;
		}

		StringBuffer company   = new StringBuffer();
		StringBuffer serialNum = new StringBuffer();
		StringBuffer extra     = new StringBuffer();
		StringBuffer usr       = new StringBuffer();
		StringBuffer key       = new StringBuffer();

		// decodeLicense fills the five buffers; only a return value of 1 counts as success.
		int r = codec.decodeLicense(clearInput, company, serialNum, extra, usr, key);
		if (r != 1) {
			LoggingFW.log(40000, this, decode(EMPTY_VALUE));
			request.setAttribute("errorMsg", decode(EMPTY_VALUE));
			dispatchToJsp(MANUAL_PAGE);
			return;
		}

		// The sign flip makes the hash comparable with a non-negative page code, e.g. -12345
		// becomes 12345; Integer.MIN_VALUE stays negative after the flip, so it can never match a
		// positive code.
		int code = (company.toString() + serialNum.toString() + extra.toString() + decode(EMPTY_VALUE)).hashCode();
		if (code < 0) {
			code *= -1;
		}
		if (fromPage != code) {
			request.setAttribute("errorMsg", decode(EMPTY_VALUE));
			dispatchToJsp(MANUAL_PAGE);
			return;
		}

		// The decoded user count must be a decimal integer or parseInt throws.
		saveSerialConfig(company.toString(), serialNum.toString(), Integer.parseInt(usr.toString()));
	}


	/**
	 * Posts the encoded serial to a server and returns the numeric status from its XML reply; on
	 * IOException it returns -20 so the caller can retry or fall back to manual entry.
	 */
	private int checkSerialOnline (boolean internal, String company, String serialNum,
			boolean escaped) {

		// escaped only chooses the value sent in the second form field; the server reply replaces
		// status.
		int status = escaped ? 1 : 0;

		String url;
		// internal selects which of two system properties supplies the URL; each has its own
		// default.
		if (internal) {
		url = System.getProperty(decode(EMPTY_VALUE), decode(EMPTY_VALUE));
		} else {
		url = System.getProperty (decode(EMPTY_VALUE),decode(EMPTY_VALUE));
		}

		int TIMEOUT = 10000;
		// URLs with the matching prefix get 600 * 6000 = 3,600,000 ms (one hour) instead of 10
		// seconds.
		if (url.startsWith(decode(EMPTY_VALUE))) {
			TIMEOUT = 600 * 6000;
		}

		// These same arguments are used in registerSerialNum's -20 branch, so the code posted here
		// matches the one later shown for manual entry.
		String codes = new LicenseKeyCodec().encodeLicense (company, serialNum, 0, 2, true);
		try {
			HttpFetcher fetcher = new HttpFetcher();
            Map<String,String> data = new HashMap<String,String> ();
            data.put(decode(EMPTY_VALUE), codes);
            data.put (decode(EMPTY_VALUE),status == 1 ? decode(EMPTY_VALUE) : "1");

            String content = fetcher.postFormTextEncoded(url, data, "UTF-8", TIMEOUT);

			XmlConfig xmlCfg = new XmlConfig (content);

			// -20 is passed as the fallback, the same value used for an unreachable server.
			status = FileUtil.parseInt (xmlCfg .getValue ("status"),-20);
			if (status == 2) {
				// Revoked
                String prevDate = xmlCfg .getValue (PREV_DATE);
                String archiveProductKey = xmlCfg .getValue ("");

				// prevDate is read as epoch milliseconds; zero, negative or the -1 fallback shows
				// "Unknown".
				long dtll = FileUtil.parseLong (prevDate, -1);
				if (dtll > 0) {
				request.setAttribute(PREV_DATE,FileUtil.formatDate (dtll));
				} else {
				request.setAttribute (PREV_DATE,"Unknown");
				}
				request.setAttribute("",archiveProductKey);
				request.setAttribute ("",serialNum);
				request.setAttribute(decode(""),company);
			}
			else if (status == 1) {
				// Registered
                String	regCode = xmlCfg .getValue (REG_CODE);
				request.setAttribute (REG_CODE,regCode);
			}
    	} catch (IOException e){
    		// Setting -20 here makes registerSerialNum try the second URL, then the manual page.
    		LoggingFW.log(40000, this, decode("") + e.getMessage());

    		status =  -20;
    	}

		return status;
	}

	/**
	 * Validates the form's serial locally, asks the server only when local checks don't settle it,
	 * and then saves, shows revocation, offers manual entry or reports an error.
	 */
	public  void registerSerialNum() {

		String company   = request.getParameter ("company");
		String serialNum = request.getParameter ("");

		// Only company is null-checked; serialNum may be null when passed to the checker.
		if (company == null) {
			dispatchToJsp (decode(""));
			return;
		}

		// A missing user count defaults to "0"; a non-numeric value makes parseInt throw.
		String usersNumber  = request.getParameter ("") == null ? "0" : request.getParameter ("") ;

		int licType			= 0;

		LicenseChecker licChecker = new LicenseChecker();

		// checkLicense returning 0 means the serial is rejected outright.
		licType 	= licChecker.checkLicense 	(serialNum, company, Integer.parseInt (usersNumber));
		if (licType == 0) {
			request.setAttribute (decode(""),decode(""));
			dispatchToJsp (decode(""));
			return;
		}
		long licensExpires 	= licChecker.getExpiryMillis (serialNum, true);
		// Only a positive expiry is compared with the clock; 0 or negative means no expiry date
		// applies.
		if (licensExpires > 0) {
			if (licensExpires < System.currentTimeMillis()) {
				request.setAttribute (decode(""),decode(""));
				dispatchToJsp (decode(""));
				return;
			}
		}

		String simul = request.getParameter (decode("")) == null ? null : request.getParameter (decode(""));

		// escaped is true only for the exact parameter value "1".
		boolean escaped = simul != null && simul.equals ("1") ? true : false;

		String simulation = System.getProperty (decode(""),"false");

	    // The system property defaults to "false" and is compared with a decoded value to force
	    // local acceptance.
	    boolean regStatus = simulation.equals (decode(""));

		// Any license type other than 2 or 3, a valid key or a matched alternate key skips the
		// online check.
		if ((licType != 2 && licType != 3) || licChecker.isValidKey (serialNum) || licChecker.isAltKeyMatched()) {
			regStatus = true;
		}

		int status = 0;
		if (regStatus) {
			status = 1;
		}
		else {
			// check online
			status = checkSerialOnline (true, company, serialNum, escaped);
			// Only -20 triggers the second URL, so a revoked (2) or registered (1) answer from the
			// first server is final.
			if (status == -20)
				status = checkSerialOnline (false, company, serialNum, escaped);
		}

		if (status == 1) {
			saveSerialConfig (company, serialNum, Integer.parseInt (usersNumber));
			return;
		}

		if (status == 2) {
			dispatchToJsp (REVOKE_PAGE);
			return;
		}

		// With both servers unreachable, the user receives the encoded code to complete
		// registration manually.
		if (status == -20) {
    	String	VouchCode = new LicenseKeyCodec().encodeLicense (company, serialNum, 0, 2, true);

		request.setAttribute (decode(""),VouchCode);
		dispatchToJsp (MANUAL_PAGE);
		return;
		}

		// Any other status, such as 0 or an unexpected server value, is logged before the error
		// page.
		LoggingFW.log (40000, this,decode("") + status);
		displayInternalServerError();
	}

	/**
	 * Persists company, serial and user count, refreshes LicBean after saveConfig and forwards
	 * through the worker; InvalidInputException from the config calls yields a logged server
	 * error.
	 */
	private void saveSerialConfig (String company, String serialNum, int userLimit) {

		try {
		RenewalManager rm 		= new RenewalManager();
		long flags 				= AppConfig.getInstance().getLongValue ("flags", 0L);

		// The flags entry is changed only while the renewal manager reports status 2: a userLimit
		// of 0 calls clearBits with mask 0x8, any other limit calls setBits with 8, the same mask.
		if (rm.getLicenseStatus() == 2) {
			flags = userLimit == 0 ? BitUtils.clearBits (flags, 0x8) : BitUtils.setBits (flags, 8);
			AppConfig.getInstance().setConfigValue ("flags", "" + flags, (short) 2);
		}

		AppConfig.getInstance().setConfigValue ("company", company, (short) 1);
		AppConfig.getInstance().setConfigValue ("", serialNum, (short) 1);
		AppConfig.getInstance().setConfigValue ("userCount", "" + userLimit, (short) 2);
		AppConfig.getInstance().saveConfig();

		LicBean.getInstance().update();

		worker.processRequest(decode(""), request, response);

		} catch (InvalidInputException e) {
			LoggingFW.log (40000, this, e.getMessage());
			displayInternalServerError();
		}
	}

	@Override
	public boolean handle() {

		String source = request.getParameter (decode(EMPTY_VALUE));

		if (source != null && source.equals (decode(EMPTY_VALUE))) {
			submitManualSerial();
		} else {
			registerSerialNum();
		}
		return true;
	}


}
