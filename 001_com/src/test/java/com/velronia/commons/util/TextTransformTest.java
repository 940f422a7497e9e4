/*
 * Checks two UsageTracker methods on fixed keys. typeFromKey must map three keys to their expected
 * values, and baseKey must map two keys and null to theirs.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class TextTransformTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testTransform() {
	String target = unnamed.I.C("");
	String result = UsageTracker.getInstance().typeFromKey(target);
	assertEquals(unnamed.I.C(""), result);
	
	target = unnamed.I.C("");
	result = UsageTracker.getInstance().typeFromKey(target);
	assertEquals("", result);
	
	target = unnamed.I.C("");
	result = UsageTracker.getInstance().typeFromKey(target);
	assertEquals("", result);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testTransformNull() {
	String target = unnamed.I.C("");
	String result = UsageTracker.getInstance().baseKey(target);
	assertEquals(unnamed.I.C(""), result);
	
	target = unnamed.I.C("");
	result = UsageTracker.getInstance().baseKey(target);
	assertEquals(unnamed.I.C(""), result);
	
	// A null key must return a value rather than throw.
	result = UsageTracker.getInstance().baseKey(null);
	assertEquals("", result);
	}

}
