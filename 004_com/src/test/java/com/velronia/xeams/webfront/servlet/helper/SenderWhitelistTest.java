/*
 * Checks only that SenderWhitelist.getInstance() returns without throwing, and setup and teardown
 * do nothing.
 */
package com.velronia.xeams.webfront.servlet.helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SenderWhitelistTest {

	@Before
	public void setUp() throws Exception {}

	@After
	public void tearDown() throws Exception {}

	@Test
	public void testGetInstance() {
		SenderWhitelist.getInstance();
	}
}
