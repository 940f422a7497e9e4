/*
 * Checks that DomainAge.scoreForAge scales a creation time linearly from the full weight for today
 * down to zero at the age limit, truncating fractions; the asserts expect a 180-day limit.
 */
package com.velronia.xeams.rulesengine.custom;

import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DomainAgeTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@SuppressWarnings("deprecation")
	@Test
	public void testGetFinalScore() {
		
		DomainAge fx = new DomainAge();
		fx.setWeight(180);
		long now = new GregorianCalendar().getTimeInMillis();
		Assert.assertEquals(180, fx.scoreForAge(now-0));

		now = new GregorianCalendar().getTimeInMillis();
		// One day old with weight 180 gives 180/180 × (180 − 1) = 179.
		Assert.assertEquals(179, fx.scoreForAge(now-1000*60*60*24));

		now = new GregorianCalendar().getTimeInMillis();
		Assert.assertEquals(90, fx.scoreForAge(now-1000L*60*60*24*90));


		fx = new DomainAge();
		fx.setWeight(100);
		now = new GregorianCalendar().getTimeInMillis();
		Assert.assertEquals(100, fx.scoreForAge(now-0));

		now = new GregorianCalendar().getTimeInMillis();
		Assert.assertEquals(99, fx.scoreForAge(now-1000*60*60*24));

		now = new GregorianCalendar().getTimeInMillis();
		// Weight 100 at 179 days gives 100/180 × 1 ≈ 0.56, which truncates to 0.
		Assert.assertEquals(0, fx.scoreForAge(now-1000L*60*60*24*179));

		now = new GregorianCalendar().getTimeInMillis();
		// At exactly the limit, either the cutoff check or the zero day count yields 0.
		Assert.assertEquals(0, fx.scoreForAge(now-1000L*60*60*24*180));

		now = new GregorianCalendar().getTimeInMillis();
		Assert.assertEquals(0, fx.scoreForAge(now-1000L*60*60*24*185));
		now = new GregorianCalendar().getTimeInMillis();
		Assert.assertEquals(0, fx.scoreForAge(now-1000L*60*60*24*(200)));
	}
}
