package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.JsonResponse;
import com.velronia.xml.LicenseBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

/**
 * The Class LicenseCodec encodes and decodes the licensing information 
 *
 */
public class LicenseCodec {
	private static final String COMPANY_KEY = "company";
	private static final String HOST_NAME_KEY = "hostName";
	private static final String SERIAL_NUM_KEY = "serialNum";
	private static final String APP_ID_KEY = "appId";
	private static final String USER_COUNT_KEY = "userCount";
	
	
	/**
	 * Parses the license.
	 *
	 * @param license (Based64 encoded license)
	 * @param company (Output parameter - holds company name in the license) 
	 * @param serialNum (Output parameter - holds serial num)
	 * @param hostName (Output parameter - holds host name) 
	 * @param userCount (Output parameter - holds user count)
	 * @param appId (Output parameter - holds application ID)
	 */
	public int parseLicense(String license, StringBuffer company, StringBuffer serialNum, StringBuffer hostName, StringBuffer userCount, StringBuffer appId) {
		try {
			byte[] ba = Base64Files.decodeBase64(license.toCharArray());
			license = new String(ba, "UTF-8");
			JsonResponse jo = new JsonResponse(license);
			if (!jo.isValid()) {
				return -1;
			}
			serialNum.append(jo.getString(SERIAL_NUM_KEY));
			company.append(jo.getString(COMPANY_KEY));
			userCount.append(jo.getString(USER_COUNT_KEY));
			appId.append(jo.getString(APP_ID_KEY));
			hostName.append(jo.getString(HOST_NAME_KEY));
		} catch (UnsupportedEncodingException ex) {
			return -2;
		} catch (Throwable ex) {
			// Generic Throwable also catches runtime errors from malformed input
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
			return -3;
		}
		
		return 1;
		
	}

	/**
	 * Creates the license.
	 * 
	 * @param company (Company name)
	 * @param serialNum (Serial number of the license)
	 * @param userCount (Number of users)
	 * @param appId (Used to encode the application key in the license)
	 * @param encode (Return Base64 string for the license)
	 */
	public String createLicense(String company, String serialNum, int userCount, int appId, boolean encode) {
		LicenseBuilder jo = new LicenseBuilder(StringDecoder.decode(""));
		jo.setText(SERIAL_NUM_KEY, serialNum);
		jo.setInt(USER_COUNT_KEY, userCount);
		jo.setString(COMPANY_KEY, company);
		jo.setText(HOST_NAME_KEY, NetworkUtils.getLocalHostName());
		jo.setInt(APP_ID_KEY, appId);
		try {
			String str = jo.build();
			if (!encode) {
				return str;
			}

			return new String(Base64Files.encodeBase64(str.getBytes("UTF-8")));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return "";

	}

}
