/*
 * Round-trip check: encodes a registration with createXML and reads it back with readXML,
 * expecting each written field to come back unchanged.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class SerialRegistrarHelperTest extends TestCase {

	private static final String COMPANY = "Acme Holdings, Ltd.";
	private static final String SERIAL = "000000-XXXX00-000000-000000-000000-XX0000";

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCreateXML() {
		SerialRegistrarHelper helper = new SerialRegistrarHelper();
		
		// encoded must be true here, because readXML always Base64-decodes its input.
		String answer = helper.createXML(COMPANY, SERIAL, 50, 3, true);
		
		
		StringBuffer company = new StringBuffer(), serial = new StringBuffer(), appId = new StringBuffer(), userCount = new StringBuffer(), hostName = new StringBuffer();
		// The host name is filled in but not asserted, as it depends on the machine running the
		// test.
		int retCode = helper.readXML(answer, company, serial, hostName, userCount, appId);
		assertEquals(1 , retCode);
		assertEquals(COMPANY, company.toString());
		assertEquals(SERIAL, serial.toString());
		assertEquals(50, Integer.parseInt(userCount.toString()));
		assertEquals(3, Integer.parseInt(appId.toString()));
		
		System.out.println(answer);
	}
}
