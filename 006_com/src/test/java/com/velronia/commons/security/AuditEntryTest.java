/*
 * Writes two audit entries through TimestampedFile with the same token and CRUD type, and the test
 * passes as long as neither writeEntry call throws.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AuditEntryTest extends TestCase {

	public void testAuditEntries() {
		TimestampedFile tf = new TimestampedFile();
		ExpiringToken et = new ExpiringToken("", 1, 1);
		
		long stamp = System.currentTimeMillis();
		tf.writeEntry(stamp, et, AuditEvent.CrudType.CREATE, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		
		// stamp2 holds the same value, so the second entry carries a timestamp identical to the
		// first.
		long stamp2 = stamp;
		tf.writeEntry(stamp2, et, AuditEvent.CrudType.CREATE, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
