/*
 * Checks SearchCriteria parsing on three lines. It expects the deleted flag value for two inputs
 * and a sequence range of 1 to Integer.MAX_VALUE. It also expects text criteria with the parsed
 * subject. setUp and tearDown only call the JUnit defaults.
 */
package com.velronia.commons.util.net.imap.server;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class StatusLineTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParse() {
		
		String line = StringDecoder.decode("");
		SearchCriteria sl = new SearchCriteria(line);
		assertEquals (2, sl.getDeletedFlag());
		
		line = StringDecoder.decode("");
		sl = new SearchCriteria(line);
		assertEquals (1, sl.getDeletedFlag());
		assertEquals (1, sl.getSequenceStart());
		assertEquals (Integer.MAX_VALUE, sl.getSequenceEnd());	

		line = StringDecoder.decode("");
		sl = new SearchCriteria(line);
		assertTrue(sl.hasTextCriteria());
		assertEquals (StringDecoder.decode(""), sl.getSubject());
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

}
