/*
 * Prints the result of SslProtocols.getProtocolList without asserting, so it fails only if that
 * call throws.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class EnvironmentPrintTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testPrintValue() {
		String prop = new SslProtocols().getProtocolList();
		System.out.println(prop);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
