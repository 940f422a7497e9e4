/*
 * Tests the DmarcChecker queue. A newly built checker is expected to hold one entry in
 * testListSize and to be empty in testQueueBehavior, each with its own constructor argument. Each
 * enqueue appends pendingReport to the end of the queue.
 */
package com.velronia.xeams.rulesengine.dmarc;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ReportHistoryTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testListSize(){
		Assert.assertEquals(1, new DmarcChecker(unnamed.StringDecoder.decode("")).getQueue().size());
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testQueueBehavior() {
		final DmarcChecker dc = new DmarcChecker(unnamed.StringDecoder.decode(""));
		// dc2 is the same object as dc, not a copy, so enqueues through either one land in one
		// queue.
		final DmarcChecker dc2 = dc;

		Assert.assertTrue(dc2.isQueueEmpty());
		dc.pendingReport = unnamed.StringDecoder.decode("");
		dc2.enqueue();

		dc.pendingReport = unnamed.StringDecoder.decode("");
		dc.enqueue();
		Assert.assertEquals(2, dc2.getQueue().size());
		// Index 1 must hold the second value enqueued, which checks that enqueue appends at the
		// end.
		Assert.assertEquals(unnamed.StringDecoder.decode(""), dc2.getQueue().get(1));		// Check queue order

		dc.pendingReport = unnamed.StringDecoder.decode("");
		dc.enqueue();
		Assert.assertFalse(dc.isQueueEmpty());

		final DmarcChecker dc3 = new DmarcChecker(unnamed.StringDecoder.decode(""));
		// A fresh DmarcChecker created after the enqueues is expected to be non-empty.
		Assert.assertFalse(dc3.isQueueEmpty());

		dc.pendingReport = unnamed.StringDecoder.decode("");
		dc.enqueue();
		Assert.assertFalse(dc.isQueueEmpty());
	}
}
