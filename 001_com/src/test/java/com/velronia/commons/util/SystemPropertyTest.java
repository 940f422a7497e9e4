/*
 * Checks PropertyStore: after init, one key reads as null. After setProperty with the flag true, a
 * key's value must be visible both through the store and through System.getProperty.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class SystemPropertyTest extends TestCase {

	public void testSystemProperties() {
		PropertyStore p = new PropertyStore();
		
		p.init();
		assertNull(p.getProperty(unnamed.I.C("")));
		
		p.setProperty(unnamed.I.C(""), unnamed.I.C(""), true);
		assertEquals(unnamed.I.C(""), p.getProperty(unnamed.I.C("")));
		assertEquals(unnamed.I.C(""), System.getProperty(unnamed.I.C("")));
		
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
