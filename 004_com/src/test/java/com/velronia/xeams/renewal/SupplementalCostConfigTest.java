/*
 * Needs a supplemental cost file in the config directory holding a monthly cost of 99 and an
 * annual cost of 1188, each checked within 0.1.
 */
package com.velronia.xeams.renewal;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SupplementalCostConfigTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testConfigValues() {
		SupplementalCostConfig scc = new SupplementalCostConfig();

		Assert.assertTrue(scc.isConfigured());
		Assert.assertEquals(99f, scc.getMonthlyCost(), 0.1f);
		Assert.assertEquals(1188f, scc.getAnnualCost(), 0.1f);
	}

	@After
	public void tearDown() throws Exception {
	}

}
