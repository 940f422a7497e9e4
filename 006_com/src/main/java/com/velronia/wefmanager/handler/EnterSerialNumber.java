package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.LicenseCodec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.LicenseManager2;
import com.velronia.wefmanager.z.LicenseRenewal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * This class handles the submission of serial number.
 */

public class EnterSerialNumber extends SynaManHandler {

    /**
     * Constant for empty string
     */
    private static final String EMPTY = "";
    /**
     * Constant for "regCode" request parameter
     */
    private static final String REG_CODE = "regCode";
    /**
     * Constant for "prevDate" request attribute
     */
    private static final String PREV_DATE = "prevDate";
    /**
     * Constant for "RegSerialRevoke.jsp"
     */
    @SuppressWarnings("unused")
	private static final String REVOKE_PAGE = "RegSerialRevoke.jsp";
    /**
     * Constant for "RegSerialManual.jsp"
     */
    private static final String MANUAL_PAGE = "RegSerialManual.jsp";

    /**
     * Validates a manually entered registration code against the hash code
     * of the earlier request and saves the license on success.
     */
    private void showSerialEntry() {
        LicenseCodec codec = new LicenseCodec();

        // The manually entered code
        String newCode = request.getParameter(StringDecoder.d(""));

        // Get the existing hashCode of the reg code
        int oldHashCode = Integer.parseInt(request.getParameter(REG_CODE));


        // If new code was not provided, something is wrong
        if (newCode == null || newCode.isEmpty()) {
            request.setAttribute("errorMsg", StringDecoder.d(""));
            dispatchToJsp(MANUAL_PAGE);
            return;
        }

        StringBuffer nameBuffer  = new StringBuffer();
        StringBuffer codeBuffer  = new StringBuffer();
        StringBuffer userBuffer  = new StringBuffer();
        StringBuffer typeBuffer  = new StringBuffer();
        StringBuffer startBuffer = new StringBuffer(); // We will end up ignoring this one

        if (codec.decode(newCode, nameBuffer,  codeBuffer, userBuffer, typeBuffer, startBuffer) == 1) {

            // Create a combined string
            StringBuilder combined = new StringBuilder(nameBuffer.toString())
                                        .append(codeBuffer.toString())
                                        .append(userBuffer.toString())
                                        .append(StringDecoder.d(""));

            // Compute the hash code of combined string
            int newHashCode = combined.toString().hashCode();

            // Only positive hash codes are compared
            if (newHashCode < 0) {
                newHashCode = newHashCode * (-1);
            }

            // Compare the hash code
            if (oldHashCode == newHashCode) {
                String regId 		= nameBuffer.toString();
                String regKey 		= codeBuffer.toString();
                int    maxUsers 	= Integer.parseInt(typeBuffer.toString());

                saveLicense(regId, regKey, maxUsers);
            } else {
                request.setAttribute("errorMsg", StringDecoder.d(""));
                dispatchToJsp(MANUAL_PAGE);
            }
        } else {
            LoggingFW.log(40000, this, StringDecoder.d(""));
            request.setAttribute("errorMsg", StringDecoder.d(""));
            dispatchToJsp(MANUAL_PAGE);
        }
    }

    /**
     * Stores the registration data in <code>AppConfig</code>, updates the
     * <code>LicBean</code> and redirects to the next page.
     *
     * @param regId				Registration id
     * @param regKey			Registration key
     * @param user				Number of users
     */
    private void saveLicense(String regId, String regKey, int user) {
        try {
            LicenseRenewal renewal = new LicenseRenewal();

            // Update the flag bit in AppConfig depending on the user count
            long appconfigFlag = AppConfig.getInstance().getLongValue("flags", 0L);

            if (renewal.getLicenseStatus() == 2) {
                long newFlag = (user == 0) ? Bits.clearBits(appconfigFlag, 8L) : Bits.setBits(appconfigFlag, 8L);

                AppConfig.getInstance().setConfigValue("flags", "" + newFlag, (short) 2);
            }

            // Update the registration ID and key
            AppConfig.getInstance().setConfigValue("company", regId, (short) 1);
            AppConfig.getInstance().setConfigValue("", regKey, (short) 1);
            AppConfig.getInstance().setConfigValue("userCount", user + "", (short) 2);
            AppConfig.getInstance().saveConfig();

            // And update the LicBean as well
            LicBean.getInstance().update();

            // Then redirect to the next page
            worker.redirect(StringDecoder.d(""), request, response);
        } catch (InvalidInputException INe) {
            LoggingFW.log(40000, this, INe.getMessage());
            displayInternalServerError();
        }
    }

    /**
     * The method that gets invoked to perform the action by this class.
     *
     * @return	boolean			always <code>true</code>
     */
    @Override
    public boolean handle() {
        // Get the one member that decides how the request has been called
        String editLicense = request.getParameter(StringDecoder.d(""));

        // Manually entered registration code
        if ((editLicense != null) && editLicense.equals(StringDecoder.d(""))) {
            showSerialEntry();

        // otherwise
        } else {
            registerSerialNum();
        }
        return true;
    }

    /**
     * Utility routine to handle the new workflow from serial number registration to
     * manually entered serial number.
     */
    public void registerSerialNum() {
        String company 	= request.getParameter("company");
        String serial 	= request.getParameter("");

        if (company == null) {
            dispatchToJsp(StringDecoder.d(""));
            return;
        }

        String user_str	= request.getParameter("");

        if (user_str == null) {
            user_str = "0";
        }

        int user = Integer.parseInt(user_str);

        // Validate the serial number
        LicenseManager2 lic = new LicenseManager2();
        int status = lic.validateKey(serial, company, user);
        if (status == 0) {
        	request.setAttribute(StringDecoder.d(""), StringDecoder.d(""));
            dispatchToJsp(StringDecoder.d(""));
            return;
        }

        long expiryDate = lic.getKeyExpiryTime(serial, true);

        if (expiryDate > 0 && expiryDate < System.currentTimeMillis()) {
            request.setAttribute(StringDecoder.d(""), StringDecoder.d(""));
            dispatchToJsp(StringDecoder.d(""));
            return;
        }
        boolean onlineRegReq = request.getParameter(StringDecoder.d("")) != null && 
        					   request.getParameter(StringDecoder.d("")).equals("1");

        // Check whether the online check can be skipped
        String compat	= System.getProperty(StringDecoder.d(""), "false");
        boolean isComp 	= compat.equals(StringDecoder.d(""));

        if (status != 2 && status != 3) {
            isComp = true;
        }
        else if (lic.isKeyWellFormed(serial)) {
            isComp = true;
        }
        else if (lic.isFallbackKeyUsed()) {
            isComp = true;
        }

        int regSucc;
        if (isComp) {
            regSucc = 1; // Skip the online check and treat it as successful
        } else {
            regSucc = checkRemoteLicense(true, company, serial, onlineRegReq);

            // Try the other URL
            if (regSucc == -20) {
                regSucc = checkRemoteLicense(false, company, serial, onlineRegReq);
            }
        }

        if (regSucc == 1) {
            saveLicense(company, serial, user);
        } else if (regSucc == 2) {
            dispatchToJsp("RegSerialRevoke.jsp");
        } else if (regSucc == -20) {
            LicenseCodec codec = new LicenseCodec();
            String regCode = codec.encode(company, serial, 0, 2, true);
            request.setAttribute(StringDecoder.d(""), regCode);
            dispatchToJsp(MANUAL_PAGE);
        } else {
            LoggingFW.log(40000, this, StringDecoder.d("") + regSucc);
            displayInternalServerError();
        }
    }

    /**
     * Sends the encoded registration data to the license server.
     *
     * @param newpage		<code>true</code> to use the first server URL, <code>false</code> for the second one
     * @param regId		(String) Company name
     * @param regCode 	(String) Serial number
     * @param onlineLicReq	Whether online registration was requested
     * @return			(int) Status returned by the server, or -20 on a communication error
     */
    private int checkRemoteLicense(boolean newpage, String regId, String regCode, boolean onlineLicReq) {
        int online = onlineLicReq? 1: 0;
        int response = -20;

        // Pick the server URL
    	String baseUrl	= (newpage)
					      ? System.getProperty(StringDecoder.d(""), StringDecoder.d(""))
					      : System.getProperty(StringDecoder.d(""), StringDecoder.d(""));

        // Encode the registration data for the server
        LicenseCodec codec	= new LicenseCodec();
        String encodedCode	= codec.encode(regId, regCode, 0, 2, true);

        int timeout = 10000;
        if (baseUrl.startsWith(StringDecoder.d(""))) {
            timeout = 3600000;
        }
        try {
            HttpClient client = new HttpClient();
            
            Map<String, String> paramsMap	= new HashMap<String, String>();
            paramsMap.put(StringDecoder.d(""), encodedCode);
            paramsMap.put(StringDecoder.d(""), 	  online == 1? StringDecoder.d(""): "1");

            	String prevDate			= null;
            	String errorMsg			= null;
            	String result 			= client.postFormTextWithTimeout(baseUrl, paramsMap, "UTF-8", timeout);

            // Parse the server's reply
            XmlConfig config 	= new XmlConfig(result);
            response			= FileUtils.toInt(config.getValue("status"), -20);
            if (response == 2) {
            	prevDate	= config.getValue("prevDate");
            	errorMsg	= config.getValue("");

                // Now we need the date in human readable format
                long prevDateLng = FileUtils.toLong(prevDate, -1);
                if (prevDateLng > 0) {
                    prevDate = FileUtils.formatDate(prevDateLng);
                } else {
                    prevDate = "Unknown";
                }

                request.setAttribute(PREV_DATE, prevDate);
                request.setAttribute("", errorMsg);
                request.setAttribute("", regCode);
                request.setAttribute(StringDecoder.d(""), regId);
            } else if (response == 1) {
                regCode = config.getValue("regCode");
                request.setAttribute(REG_CODE, regCode);
            }
        } catch (IOException IOe) {
            LoggingFW.log(40000, this, StringDecoder.d("") + IOe.getMessage());
            response = -20;
        }
        return response;
    }
}
