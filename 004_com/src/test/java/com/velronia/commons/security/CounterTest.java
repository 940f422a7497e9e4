/*
 * Exercises AdminConfig through its shared instance. When getCount reports -1, it adds and saves a
 * first admin. It then checks the levels authenticate returns for four credential sets (1, -3, -2,
 * -1), adds and saves a second admin, and expects a count of 2 and a level of 2 for that admin.
 * Because save persists the configuration, results depend on what earlier runs stored.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CounterTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCounter() {
		if (AdminConfig.getInstance().getCount() == -1) {
			
			/* Fresh Build*/
			try {
				// InvalidInputException is only printed, so a failed add shows up only in the
				// later assertions.
				AdminConfig.getInstance().addAdmin("", StringDecoder.decode(""), 1, 10, StringDecoder.decode(""));
			} catch (InvalidInputException e) {
				e.printStackTrace();
			}
			
			AdminConfig.getInstance().save();			
		}
		
		/* Regular Counter Check*/
		
		assertEquals(1, AdminConfig.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), null).getLevel());

		assertEquals(-3, AdminConfig.getInstance().authenticate("", StringDecoder.decode(""), StringDecoder.decode("")).getLevel());

		assertEquals(-2, AdminConfig.getInstance().authenticate("", StringDecoder.decode(""), StringDecoder.decode("")).getLevel());		
		assertEquals(-1, AdminConfig.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")).getLevel());
		
		try {
			AdminConfig.getInstance().addAdmin(StringDecoder.decode(""), StringDecoder.decode(""), 2, 10, StringDecoder.decode(""));
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
		
		AdminConfig.getInstance().save();
		
		// Holds only when the stored configuration had exactly one admin before the second add.
		assertEquals(2, AdminConfig.getInstance().getCount());
		
		// Try to log in with correct password after adding second user (We expect success here)
		assertEquals(2, AdminConfig.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), null).getLevel());
	
		

	}
}
