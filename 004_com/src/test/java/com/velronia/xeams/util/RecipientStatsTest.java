/*
 * Exercises the BroadcastTemplates singleton against the users held by UserRepository; both tests
 * read shared singleton state, so results depend on what those instances already hold.
 */
package com.velronia.xeams.util;

import java.util.List;

import com.velronia.xeams.users.UserRepository;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RecipientStatsTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testReset() {
		BroadcastTemplates bt = BroadcastTemplates.getInstance();
		// Has no assertion, so the test passes unless this call throws.
		bt.fetchRemoteTemplates();
	}

	@Test
	public void testCountsMatchUsers() {
		BroadcastTemplates bt = BroadcastTemplates.getInstance();
		List addressList = bt.getRecipientAddresses(false, true);
		List users = UserRepository.getInstance().getAllUsers();

		// With the second flag true, the address list must be exactly one entry shorter than the
		// user list.
		Assert.assertEquals(users.size(), addressList.size() + 1);

		addressList = bt.getRecipientAddresses(false, false);

		Assert.assertEquals(users.size(), addressList.size());

	}

	@After
	public void tearDown() throws Exception {
	}
}
