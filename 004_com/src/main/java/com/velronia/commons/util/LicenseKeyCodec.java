package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class LicenseKeyCodec {

	private static final String APP_ID_KEY = "appId";
	private static final String HOST_NAME_KEY = "hostName";
	private static final String USER_COUNT_KEY = "userCount";
	private static final String COMPANY_KEY = "company";
	private static final String SERIAL_NUM_KEY = "serialNum";

	public LicenseKeyCodec() {
	}

	/**
	 * Method used to generate a license key from the given installation
	 * properties.
	 * 
	 * @param company
	 * @param serialNum
	 * @param userCount
	 * @param appId
	 * @param isEncoded
	 * @return
	 */
	public String encodeLicense(
			String company, String serialNum, int userCount, int appId,
			boolean isEncoded) {
		XmlWriter doc = new XmlWriter(StringDecoder.decode(""));
		doc.addTextElement(SERIAL_NUM_KEY, serialNum);
		doc.addLongElement(USER_COUNT_KEY, userCount);
		doc.addCDataElement(COMPANY_KEY, company);
		String hostname = NetworkUtils.getHostName3();
		doc.addTextElement(HOST_NAME_KEY, hostname);
		doc.addLongElement(APP_ID_KEY, appId);
		try {
			String str = doc.toXmlString();
			if (!isEncoded)
				return str;
			byte ary[] =str.getBytes("UTF-8");
			return  new String(Base64FileUtils.encode(ary));
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString()); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * The license key provided by the user is decoded in this method. The key
	 * is checked for validity and extracted contents are stored in the given
	 * string buffers.
	 * 
	 * @param key
	 * @param company
	 * @param serialNum
	 * @param hostName
	 * @param userCount
	 * @param appId
	 * 
	 * @return 1 if successful, -1 if the decoded key could not be read, -2 if
	 *         UTF-8 is not supported and -3 on any other error
	 */
	public int decodeLicense(String key, StringBuffer company,
			StringBuffer serialNum, StringBuffer hostName,
			StringBuffer userCount, StringBuffer appId) {
		// decode the Base64 key into XML
		try {
			String null1 = new String(Base64FileUtils.decode(key.toCharArray()),"UTF-8");

			// read XML
			XmlConfig config = new XmlConfig(null1);
			if (!config.isLoaded())
				return -1;

			serialNum.append(config.getValue(SERIAL_NUM_KEY));
			company.append(config.getValue(COMPANY_KEY));
			userCount.append(config.getValue(USER_COUNT_KEY));
			appId.append(config.getValue(APP_ID_KEY));
			hostName.append(config.getValue(HOST_NAME_KEY));
			return 1;
		} catch (UnsupportedEncodingException e) {
			return -2;
		} catch (Throwable e) {
			LoggingFW.log(40000,
					this,
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage())
							.toString());
		}
		return -3;
	}
}
