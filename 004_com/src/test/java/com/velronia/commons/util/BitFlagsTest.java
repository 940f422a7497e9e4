/*
 * Checks that BitUtils.setBits adds a flag to a mask and clearBits takes it out again.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class BitFlagsTest extends TestCase {
	
	int flagOne = 1; 
	int flagTwo = 2; 
	int flagFour = 4;
	int flagEight = 8;
	int flagSixteen = 16;
	int flagThirtyTwo = 32;
	int flagSixtyFour = 64;
	int flagOneTwentyEight = 128;
	int flagTwoFiftySix = 256;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testFlagRoundTrip() {		
		// Start from 1 | 2 = 3; setting 128 must give 131, and clearing 128 must restore 3.
		int originalState = flagOne | flagTwo;
		int newState = BitUtils.setBits(originalState, flagOneTwentyEight);
		int trialResult = flagOne | flagTwo | flagOneTwentyEight;
		assertEquals(trialResult,newState);
		newState = BitUtils.clearBits(newState, flagOneTwentyEight);
		assertEquals(originalState,newState);
	}
}
