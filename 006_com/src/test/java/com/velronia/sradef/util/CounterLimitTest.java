/*
 * Checks PasswordPolicy.validate with a limit of 31 on nine inputs. The first four must give a
 * non-null result and the last five a null one. Each assertion calls validate twice with the same
 * input, and only the second call's result is the value checked.
 */
package com.velronia.sradef.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class CounterLimitTest {

	@Test
	public void test2() {
		// Passed unchanged as the second argument of every validate call, so all nine inputs are
		// judged against the same limit of 31.
		final int MAX_LIMIT = 31;
		PasswordPolicy policy = new PasswordPolicy();
		
		
		
		
		// the result of the first call serves as the assertion message
		Assert.assertNotNull(policy.validate( StringDecoder.decode(""), MAX_LIMIT ),  policy.validate( StringDecoder.decode(""), MAX_LIMIT ));
		Assert.assertNotNull(policy.validate( StringDecoder.decode(""), MAX_LIMIT ), policy.validate( StringDecoder.decode(""), MAX_LIMIT ));
		Assert.assertNotNull(policy.validate( StringDecoder.decode(""), MAX_LIMIT ), policy.validate( StringDecoder.decode(""), MAX_LIMIT ));
		Assert.assertNotNull(policy.validate( StringDecoder.decode(""), MAX_LIMIT ), policy.validate( StringDecoder.decode(""), MAX_LIMIT ));

		// From here on validate must return null. If it does not, the value from the first call
		// becomes the failure message.
		Assert.assertNull(policy.validate( StringDecoder.decode(""),MAX_LIMIT ),  policy.validate( StringDecoder.decode(""),MAX_LIMIT ));
		Assert.assertNull(policy.validate( StringDecoder.decode(""),MAX_LIMIT ),  policy.validate( StringDecoder.decode(""),MAX_LIMIT ));
		Assert.assertNull(policy.validate( StringDecoder.decode(""),MAX_LIMIT ),  policy.validate( StringDecoder.decode(""),MAX_LIMIT ));
		Assert.assertNull(policy.validate( StringDecoder.decode(""),MAX_LIMIT ),  policy.validate( StringDecoder.decode(""),MAX_LIMIT ));
		Assert.assertNull(policy.validate( StringDecoder.decode(""),MAX_LIMIT ),  policy.validate( StringDecoder.decode(""),MAX_LIMIT ));
		
	}
	
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
