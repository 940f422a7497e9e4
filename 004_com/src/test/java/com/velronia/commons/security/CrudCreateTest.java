/*
 * Records two CREATE events through one DateStampedFileLocator with the same AccessToken. The test
 * has no assertions, so it fails only if record throws.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CrudCreateTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCreate() {
		DateStampedFileLocator locator = new DateStampedFileLocator();
		AccessToken token = new AccessToken(StringDecoder.decode(""), 1, 1);
		// Both calls reuse this one timestamp, so the locator receives two events for the same
		// instant.
		long time = System.currentTimeMillis();
		locator.record(time, token, CrudEvent.CrudType.CREATE, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		locator.record(time, token, CrudEvent.CrudType.CREATE, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));

	}

}
