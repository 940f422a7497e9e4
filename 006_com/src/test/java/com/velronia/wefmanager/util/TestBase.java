/*
 * Base JUnit class whose setup and teardown hooks do nothing.
 */
package com.velronia.wefmanager.util;

import org.junit.After;
import org.junit.Before;

public class TestBase {
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
}
