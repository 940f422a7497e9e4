/*
 * Checks paging over a UserValueStore filled with ten values: pages asked for with a first
 * argument of 2 hold two entries, and a first argument of 10 or 20 returns all ten.
 */
package com.velronia.xeams.users;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UserRepositoryTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testPagination() {
		UserValueStore pmap = new UserValueStore(StringDecoder.decode(""));
		
		// Keys are the strings "0" to "9", so the store holds exactly ten entries.
		for( int i = 0; i < 10; i++)
			pmap.putValue("" + i, StringDecoder.decode(""));

		Assert.assertEquals( 2, pmap.getPage(2, 2).size());
		Assert.assertEquals("", pmap.getPage(2, 2).get(0));
		Assert.assertEquals("", pmap.getPage(2, 1).get(1));
		Assert.assertEquals("", pmap.getPage(2, 1).get(0));
		Assert.assertEquals( 2, pmap.getPage(2, 1).size());
		
		// Asking for 20 still yields 10, because a page never holds more values than the store
		// has.
		Assert.assertEquals( 10, pmap.getPage(20, 1).size());
		Assert.assertEquals( 10, pmap.getPage(10, 1).size());
		
		Assert.assertEquals(StringDecoder.decode(""), pmap.getPage(20, 1).get(9));
	}
}
