/*
 * Checks two methods of the CallCounter singleton, typeOf and stripSuffix, against expected
 * results for three fixed inputs each.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class StringTransformTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testIsEmpty() {
		String null1=null;
		String temp=StringDecoder.decode("");
		null1=CallCounter.getInstance().typeOf(temp);
		assertEquals(StringDecoder.decode(""), null1);
		
		temp=StringDecoder.decode("");
		null1=CallCounter.getInstance().typeOf(temp);
		// The second and third typeOf inputs must give the empty string.
		assertEquals("", null1);
		
		temp=StringDecoder.decode("");
		null1=CallCounter.getInstance().typeOf(temp);
		assertEquals("", null1);
	}

	
	public void testEncode() {
		String null1=null, temp;
		temp=StringDecoder.decode("");
		null1=CallCounter.getInstance().stripSuffix(temp);
		assertEquals(StringDecoder.decode(""), null1);
		
		temp=StringDecoder.decode("");
		null1=CallCounter.getInstance().stripSuffix(temp);
		assertEquals(StringDecoder.decode(""), null1);
		
		// A null argument must return the empty string; a null result fails the assertion and an
		// exception errors the test.
		null1=CallCounter.getInstance().stripSuffix(null);
		assertEquals("", null1);
		
		
	}
}
