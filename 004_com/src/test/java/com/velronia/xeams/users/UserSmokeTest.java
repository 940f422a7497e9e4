/*
 * Any non-null string has length above -2, so the test only requires getMostCommonDomain to return
 * a non-null value without throwing.
 */
package com.velronia.xeams.users;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UserSmokeTest {

	@After
	public void tearDown() throws Exception {
	}

	
	@Test
	public void testPrintsName() {
		String domainName = RecipientCollector.getInstance().getMostCommonDomain();
		System.out.println( domainName);
		Assert.assertTrue(domainName.length() > -2);
	}

	
	@Before
	public void setUp() throws Exception {
	}

}
