/*
 * A JUnit test class whose setup, teardown and getInstance test all have empty bodies, so it
 * checks nothing.
 */
package com.velronia.wefmanager.users;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LastAccessManagerTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testGetInstance() {
	}

	@Before
	public void setUp() throws Exception {
	}

}
