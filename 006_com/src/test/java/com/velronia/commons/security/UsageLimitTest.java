/*
 * Checks how AdminLogins counts authentications through the shared singleton and its saved state,
 * so the assertions rely on that state and on the calls running in the order written.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

public class UsageLimitTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testUsageLimit() {
		// An admin is seeded and saved only when getAdminCount reports -1, so a rerun works with
		// whatever earlier runs saved.
		if (AdminLogins.getInstance().getAdminCount() == -1) {
			try {
				AdminLogins.getInstance().addOrUpdateAdmin("", unnamed.I.d(""), 1, 10,
						unnamed.I.d(""));
			} catch (InvalidInputException e) {
				e.printStackTrace();
			}
			AdminLogins.getInstance().save();
		}
		// The expected counts over these four calls are 1, -3, -2 and -1. Reordering them, or
		// sharing the singleton with other tests, changes the results.
		assertEquals(1, AdminLogins.getInstance()
				.authenticate(unnamed.I.d(""), unnamed.I.d(""), null).getCount());
		assertEquals(-3,
				AdminLogins.getInstance().authenticate("", unnamed.I.d(""),
						unnamed.I.d("")).getCount());
		assertEquals(-2,
				AdminLogins.getInstance().authenticate("", unnamed.I.d(""),
						unnamed.I.d("")).getCount());
		assertEquals(-1, AdminLogins.getInstance().authenticate(unnamed.I.d(""), unnamed.I.d(""),
				unnamed.I.d("")).getCount());

		try {
			// Adding a second admin and saving must bring the admin count to 2, and authenticating
			// it must then report a count of 2.
			AdminLogins.getInstance().addOrUpdateAdmin(unnamed.I.d(""), unnamed.I.d(""), 2, 10,
					unnamed.I.d(""));
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
		AdminLogins.getInstance().save();
		assertEquals(2, AdminLogins.getInstance().getAdminCount());

		assertEquals(2, AdminLogins.getInstance().authenticate(unnamed.I.d(""), unnamed.I.d(""), null)
				.getCount());

	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}
