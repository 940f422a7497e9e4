/*
 * Loads an XML configuration file into an XmlConfigDocument and prints what getDeeperXml returns;
 * the test asserts nothing, so it fails only if one of these calls throws.
 */
package com.velronia.commons.util.lookup;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ReadConfigFileTest extends TestCase {

	public void testReadConfigFile() {
		File fileTestPropers = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		XmlConfigDocument rcf = new XmlConfigDocument();
		rcf.readConfigFile(fileTestPropers);
		String deeperXml = rcf.getDeeperXml("", true);
		System.out.println(deeperXml);
	}

	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
