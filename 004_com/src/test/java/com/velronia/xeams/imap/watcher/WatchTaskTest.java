/*
 * Runs the midnight catch-up pass directly for the first worker's first folder watcher from the
 * loaded config, failing on any VelroniaException. Calling getInstance here also loads the
 * registry and, when the file loads, starts its background worker thread.
 */
package com.velronia.xeams.imap.watcher;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WatchTaskTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testMidnightTask() {
		MessageProcessor processor = new DefaultMessageProcessor();
		FolderIdleWatcher task = new FolderIdleWatcher(processor, ImapWorkerRegistry.getInstance().getWorker(0), ImapWorkerRegistry.getInstance().getWorker(0).getFirstWorker());		
		try {
			task.processSince(TGlob.calculateMidnightTime());
		} catch (VelroniaException e1) {
			Assert.fail(e1.getMessage());
		}
	}	
}
