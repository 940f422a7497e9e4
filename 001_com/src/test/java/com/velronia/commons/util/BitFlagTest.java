/*
 * Checks that BitUtils.setBits adds a bit and that clearBits removes it again.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class BitFlagTest extends TestCase {

	int bit1 = 0x01;
	int bit2 = 0x02;
	int bit4 = 0x04;
	int bit8 = 0x08;
	int bit16 = 0x10;
	int bit32 = 0x20;
	int bit64 = 0x40;
	int bit128 = 0x80;
	int bit256 = 0x100;
	
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testBitOps() {
	
		// 10000011
	    
	    int flags = bit1 | bit2;
	    
	    // flags is 0x03; setting 0x80 should give 0x83, and clearing 0x80 should return exactly
	    // 0x03.
	    int newFlags = BitUtils.setBits(flags, bit128);
	    
	    
	    assertEquals(bit1 | bit128 | bit2, newFlags);
	    
	    int finalFlags = BitUtils.clearBits(newFlags, bit128);
	
	    assertEquals(flags, finalFlags);
	}

}
