/*
 * JUnit 4 fixture with empty setUp and tearDown hooks run around each test.
 */
package com.velronia.wefmanager.auth;

import org.junit.After;
import org.junit.Before;

public class TestFixture {

	@Before
	public void setUp () throws Exception {
		
	}

	@After
	public void tearDown() throws Exception {

	}
	
}
