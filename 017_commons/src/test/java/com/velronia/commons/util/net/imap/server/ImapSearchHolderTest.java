/*
 * Checks that ImapSearchHolder parses search requests into its fields.
 */
package com.velronia.commons.util.net.imap.server;

import junit.framework.TestCase;

public class ImapSearchHolderTest extends TestCase {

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

	public void testImapSearchHolder() {
		
		String input = "SEARCH 1:* NOT DELETED";
		ImapSearchHolder sHolder = new ImapSearchHolder(input);
		// NOT DELETED is expected to give 2 and DELETED 1, so the negated case is reported
		// distinctly.
		assertEquals(2, sHolder.getDeleted());
		
	    input = "SEARCH 1:* DELETED";
		sHolder = new ImapSearchHolder(input);
		assertEquals(1, sHolder.getDeleted());
		assertEquals(1, sHolder.getStartingSequence());
		// The open end * of 1:* is expected as Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, sHolder.getEndingSequence());		

		input = "TAG6 UID SEARCH OR OR OR FROM \"world\" TO \"world\" CC \"world\"" +
				" SUBJECT \"world\" UNDELETED";
		sHolder = new ImapSearchHolder(input);
		
		// Header criteria joined by OR should turn on content searching, and the quoted subject
		// should come back without its quotes.
		assertTrue(sHolder.isContentSearching());
		assertEquals("world", sHolder.getSubject());

		
	}

}
