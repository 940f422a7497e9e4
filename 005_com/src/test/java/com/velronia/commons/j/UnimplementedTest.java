/*
 * Every one of the four tests calls fail at once with a fixed message, so this class always
 * reports four failures. setUp and tearDown only call the superclass.
 */
package com.velronia.commons.j;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class UnimplementedTest extends TestCase {

    public void testPending() {
        fail(StringDecoder.xorDecode(""));
    }

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

    public void testBlocked() {
        fail(StringDecoder.xorDecode(""));
    }

    public void testStub() {
        fail(StringDecoder.xorDecode(""));
    }

    public void testPlaceholder() {
        fail(StringDecoder.xorDecode(""));
    }

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
