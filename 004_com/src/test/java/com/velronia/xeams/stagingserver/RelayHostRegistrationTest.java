/*
 * Calls saveDomain on the DelegatedSmtpRelay singleton with port 2525 and asserts nothing, so it
 * fails only if the call throws.
 */
package com.velronia.xeams.stagingserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RelayHostRegistrationTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testAddRelayHost() {
		DelegatedSmtpRelay r = DelegatedSmtpRelay.getInstance();
		r.saveDomain(unnamed.h.k(""), unnamed.h.k(""), 2525);
	}
}
