/*
 * Builds and reads a small registration XML holding serial number, user count, company, local host
 * name and application id. createXML writes the fields through SimpleXMLWriter and can
 * Base64-encode the UTF-8 bytes. readXML reverses that path, decoding Base64 first and then
 * copying each field into caller-supplied buffers.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.config.SimpleXMLReader;
import com.velronia.commons.util.config.SimpleXMLWriter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SerialRegistrarHelper {

	private static final String APP_ID = "appId";

	private static final String HOST_NAME = "hostName";

	private static final String COMPANY = "company";

	private static final String USER_COUNT = "userCount";

	private static final String SERIAL_NUM = "serialNum";

	/**
	 * Returns the plain XML when encoded is false, or its Base64 form when true; an IOException
	 * while building the string is logged and yields an empty string.
	 */
	public String createXML(String companyName, String serialNumber, int userCount, int appId, boolean encoded) {

		SimpleXMLWriter writer = new SimpleXMLWriter("PurchaseRegistration");
		writer.addTextNode(SERIAL_NUM, serialNumber);
		writer.addIntNode(USER_COUNT, userCount);
		writer.addCDataNode(COMPANY, companyName);
		writer.addTextNode(HOST_NAME, HostInfo.getLocalHostName());
		writer.addIntNode(APP_ID, appId);

		try {
			String xml = writer.getXmlString();

			if (!encoded)
				return xml;
			else {
				// Base64 encode the string and return it
				return new String(Base64.encode(xml.getBytes("UTF-8")));
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to create reg signature. " + e.getMessage());
		}
		return "";
	}

	public int readXML(String xml, StringBuffer companyName, StringBuffer serialNumber, StringBuffer hostName,
			StringBuffer userCount, StringBuffer appId) {
		try {
			// Input is always Base64-decoded here, so only the encoded output of createXML can be
			// read back.
			xml = new String(Base64.decode(xml.toCharArray()), "UTF-8");

			SimpleXMLReader reader = new SimpleXMLReader(xml);
			if (!reader.isValid())
				return -1;

			// Values are appended, so callers should pass empty buffers to get just the field.
			serialNumber.append(reader.getValue(SERIAL_NUM));
			companyName.append(reader.getValue(COMPANY));
			userCount.append(reader.getValue(USER_COUNT));
			appId.append(reader.getValue(APP_ID));
			hostName.append(reader.getValue(HOST_NAME));

		} catch (UnsupportedEncodingException e) {
			return -2;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to read reg signature. " + e.getMessage());
			return -3;
		}

		return 1;
	}
}
