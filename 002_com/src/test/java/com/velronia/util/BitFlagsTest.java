package com.velronia.util;

import junit.framework.TestCase;

public class BitFlagsTest extends TestCase {
    int flagRead = 0x01; 
    int flagWrite = 0x02; 
    int flagExecute = 0x04; 
    int flagDelete = 0x08; 
    int flagHidden = 0x10; 
    int flagArchived = 0x20; 
    int flagLocked = 0x40; 
    int flagSystem = 0x80; 
    int flagTemp = 0x0100;
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    public void checkFlagCombination() {
        // Let's combine flagRead and flagWrite
        int f = flagRead | flagWrite;
        
        // Next, let's add a third flag
        int g = BitMath.orInt(f, flagSystem);
        
        // Let's check whether f | flagSystem is same as g
        assertEquals(flagRead|flagSystem|flagWrite, g);
        
        // Lastly, let's remove flagSystem and compare to f
        int h = BitMath.andNotInt(g, flagSystem);
        assertEquals(f, h);
    }
}
