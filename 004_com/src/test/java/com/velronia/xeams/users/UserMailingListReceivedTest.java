/*
 * Round-trips data through UserMailingListReceived: one instance adds two domains and saves, then
 * a fresh instance is expected to return both properties and build received objects whose values
 * match the expected strings.
 */
package com.velronia.xeams.users;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UserMailingListReceivedTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testMailingListReceived() {
		UserMailingListReceived t1 = new UserMailingListReceived( unnamed.h.k(""));
		t1.addDomain(unnamed.h.k(""), unnamed.h.k(""));
		t1.addDomain(unnamed.h.k(""), unnamed.h.k(""));
		// The reads on the second instance below depend on this save having run first.
		t1.saveData();

		UserMailingListReceived t2 = new  UserMailingListReceived( unnamed.h.k(""));
		Assert.assertNotNull( t2.getProperty(unnamed.h.k("")));
		Assert.assertEquals(unnamed.h.k(""), t2.createReceivedObject(t2.getProperty(unnamed.h.k(""))).value);
		Assert.assertNotNull(t2.getProperty(unnamed.h.k("")));
		Assert.assertEquals(unnamed.h.k(""), t2.createReceivedObject(t2.getProperty(unnamed.h.k(""))).value);
	}
}
