/*
 * Allocates an array of two byte-array slots with no inner arrays. Both entries are null, so the
 * loop prints the null-branch message twice, and nothing is asserted.
 */
package com.velronia.udpft;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NullSlotTest {

	@Test
	public void testArrayEntries() {
		
		byte[][] ms = new byte[2][];
		for (byte[] m : ms) {
			if (m == null) {
				System.out.println(unnamed.I.d(""));
			} else {
				System.out.println(unnamed.I.d(""));
			}
		}
	}
	
	
	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}
