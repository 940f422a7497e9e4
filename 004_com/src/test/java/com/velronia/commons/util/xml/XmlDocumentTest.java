/*
 * Reads a file into the base helper and prints the getDeeperXml result; it makes no assertions, so
 * it fails only when an exception is thrown.
 */
package com.velronia.commons.util.xml;

import java.io.File;

import junit.framework.TestCase;

public class XmlDocumentTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testDeeperXml() {
		String dir 	= unnamed.h.k("");
		File file 	= new File(dir, unnamed.h.k(""));
		
		XmlDocumentHelper config 	= new XmlDocumentHelper();
		config.readConfigFile(file);
		String s 					= config.getDeeperXml("", true);
		
		System.out.println(s);
	}
}
