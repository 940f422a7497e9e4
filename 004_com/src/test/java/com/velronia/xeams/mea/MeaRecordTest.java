/*
 * Checks that a new schedule starts waiting, then marks it received and prints it after
 * recomputing its next run.
 */
package com.velronia.xeams.mea;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MeaRecordTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testBeanTimeout() {
		
		MeaSchedule b;
		
		b = new MeaSchedule();
		// The window opens one minute before now and lasts one hour, so the current time lies
		// inside it.
		b.startTime = System.currentTimeMillis() - 1000 * 60 * 1;
		b.endTime = b.startTime + 1000 * 60 * 60;
		Assert.assertTrue( b.state == MeaState.msWaiting );
		
		b.markReceived();
		
		b.recalculateNextRun();
		System.out.println( b.toString());
	}

}
