/*
 * Each of the four public helpers fails the current test at once with a decoded message, while
 * setUp and tearDown only delegate to TestCase.
 */
package com.velronia.commons.mergetest;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PendingTest extends TestCase {
	public void notSupported() {
		fail(StringDecoder.decode(""));
	}
	public void notAvailable() {
		fail(StringDecoder.decode(""));
	}
	protected void setUp() throws Exception {
		super.setUp();
	}
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	public void notImplemented() {
		fail(StringDecoder.decode(""));
	}
	public void unavailable() {
		fail(StringDecoder.decode(""));
	}
}
