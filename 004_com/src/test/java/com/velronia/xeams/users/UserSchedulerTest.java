/*
 * Passes only when run before 23:00 local time, because isAfterCutoff compares now with today's
 * 23:00:00.
 */
package com.velronia.xeams.users;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UserSchedulerTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}


	@Test
	public void testSchedulerNotDue() {
		Assert.assertFalse( AutoUserProvisioner.getInstance().isAfterCutoff());
	}
}
