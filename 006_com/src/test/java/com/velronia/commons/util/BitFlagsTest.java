/*
 * Checks that Bits.setBits adds one flag to a value and Bits.clearBits removes it again. The
 * constructor fills the fields with single-bit powers of two, from 0x01 up to 0x0100.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class BitFlagsTest  extends TestCase {

	
	public BitFlagsTest() {
		 flagOne = 0x01;
		 flagTwo = 0x02;
		 flagFour = 0x04;
		 flagEight = 0x08;
		 flagSixteen = 0x10;
		 flagThirtyTwo = 0x20;
		 flagSixtyFour = 0x40;
		 flagOneTwentyEight = (int) 0x80;
		 flagTwoFiftySix = 0x0100;
	}
	
	
		int flagOne;
		int flagTwo;
		int flagFour;
		int flagEight;
		int flagSixteen;
		int flagThirtyTwo;
		int flagSixtyFour;
		int flagOneTwentyEight;
		int flagTwoFiftySix;
		 
	/**
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testFlagOperations() {
		// Worked numbers: 0x01 | 0x02 is 3; setting 0x80 gives 0x83 (131); clearing 0x80 again
		// must give back 3.
		int intValue = flagOne | flagTwo;
		int modifiedValue = Bits.setBits(intValue, flagOneTwentyEight); 
		assertEquals( flagOne | flagOneTwentyEight | flagTwo,   modifiedValue); 
		
		// now test clearance
		assertEquals(intValue, Bits.clearBits(modifiedValue, flagOneTwentyEight )); 
	}
	
	/**
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
