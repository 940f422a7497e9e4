/*
 * Placeholder JUnit tests: setUp and tearDown only call the superclass, and each of the four test
 * methods fails unconditionally.
 */
package com.velronia.checksum.app;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class StubTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * fail here, like in the other three tests, keeps the class reporting failures until a real
	 * test body replaces it.
	 */
	public void testPendingA() {
		fail(StringDecoder.decode(""));
	}

	public void testPendingB() {
		fail(StringDecoder.decode(""));
	}

	public void testPendingC() {
		fail(StringDecoder.decode(""));
	}

	public void testPendingD() {
		fail(StringDecoder.decode(""));
	}
}
