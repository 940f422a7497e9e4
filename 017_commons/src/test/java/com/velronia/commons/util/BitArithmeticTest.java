package com.velronia.commons.util;

import junit.framework.TestCase;

/**
 * BitArithmeticTest
 * <p/>
 * Unit test for bit arithmetic utilities
 * <p/>
 */
public class BitArithmeticTest extends TestCase {

	/**
	 * Each constant is a distinct power of two, so ORing them never overlaps.
	 */
	int BT_RED = 1;
	int BT_BLUE = 2;
	int BT_BLACK = 4;
	int BT_YELLOW = 8;
	int BT_BROWN = 16;
	int BT_GREEN = 32;
	int BT_PINK = 64;
	int BT_WHITE = 128;
	int BT_PURPLE = 256;

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {

		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {

		super.tearDown();
	}

	/**
	 * testSetBit
	 * <p/>
	 * Tests the setting/un-setting of bits
	 * <p/>
	 * Location: BitArithmeticTest
	 * </p>
	 */

	public void testSetBit() {

		int input = BT_RED | BT_BLUE;
		int actual = BitArithmetic.setBit(input, BT_WHITE);
		int expected = BT_RED | BT_WHITE | BT_BLUE;

		assertEquals(expected, actual);

		// BT_WHITE was not in input, so clearing it must give back exactly input.
		actual = BitArithmetic.unSetBit(actual, BT_WHITE);
		assertEquals(input, actual);
	}

}
