/*
 * Loads a HostCheck from a fixed argument, requires its getAltValues result to be non-empty, then
 * prints that result and the status; a VelroniaException thrown while loading or reading is turned
 * into a test failure with its message.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

/**
* Test for checking update 
* 
*/
public class UpdateCheckTest extends TestCase {
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    public void testUpdateCheck() {
        HostCheck check = new HostCheck(); 
        try {
            check.load(unnamed.h.k(""));
            // An empty getAltValues result fails the test here, before anything is printed.
            assertTrue(check.getAltValues().length() > 0); 

            System.out.println(unnamed.h.k("")+check.getAltValues());
            System.out.println(unnamed.h.k("")+check.getStatus());
            
        } catch (VelroniaException e) {
            fail(e.getMessage()); 
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
}
