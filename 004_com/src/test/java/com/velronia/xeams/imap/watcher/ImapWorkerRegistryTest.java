/*
 * Checks against the real config file that at least one worker with at least one folder loads, and
 * that the first worker's blankValue matches a decoded value.
 */
package com.velronia.xeams.imap.watcher;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ImapWorkerRegistryTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testWorkersLoaded() {
		Assert.assertTrue(ImapWorkerRegistry.getInstance().getWorkerCount() > 0);
		Assert.assertTrue(ImapWorkerRegistry.getInstance().getWorker(0).workers.size() > 0);
		Assert.assertEquals(StringDecoder.k(""), ImapWorkerRegistry.getInstance().getWorker(0).blankValue);
	}
}
