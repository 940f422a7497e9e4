/*
 * Checks that UserAccessData fills both fields from a two-part string, fills only lastAccess from
 * a one-part string, and leaves both fields at 0 for empty input.
 */
package com.velronia.wefmanager.users;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UserAccessDataTest {

	@Before
	public void setUp() throws Exception {
	}
	
	@Test
	public void test(){
		UserAccessData uad = new UserAccessData(StringDecoder.decode(""));
		Assert.assertEquals(123, uad.lastAccess);
		Assert.assertEquals(456, uad.flags);
		
		uad = new UserAccessData(StringDecoder.decode(""));
		Assert.assertEquals(123456, uad.lastAccess);
		Assert.assertEquals(0, uad.flags);
		
		// The constructor returns before parsing on blank input, so both fields keep Java's
		// default 0.
		uad = new UserAccessData("");
		Assert.assertEquals(0, uad.lastAccess);
		Assert.assertEquals(0, uad.flags);
	}

	@After
	public void tearDown() throws Exception {
	}

}
