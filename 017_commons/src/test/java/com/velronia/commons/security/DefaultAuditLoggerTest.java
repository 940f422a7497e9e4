/*
 * Writes two CREATE rows through DefaultAuditLogger into the current day's file; the test passes
 * if no exception is thrown, since nothing is asserted.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

public class DefaultAuditLoggerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAddAuditLog() {
		DefaultAuditLogger logger = new DefaultAuditLogger();
		LoginToken token = new LoginToken("root",  1, 1);
		// The same time value is the group ID for both rows, tying them together.
		long lgid = System.currentTimeMillis();
		// A non-empty old value on CREATE logs a warning, but the row is still written.
		logger.addAuditLog(lgid, token, AuditLogManager.CrudType.CREATE, "TESTER", "Adding a new name", "Name", "John", "Jason");
		// The Cyrillic old value goes through the UTF-8 writer.
		logger.addAuditLog(lgid, token, AuditLogManager.CrudType.CREATE, "TESTER", "Adding a new name", "Name", "Здравствуйте", "Jason");
	
	}

}
