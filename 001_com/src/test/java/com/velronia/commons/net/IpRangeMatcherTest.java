/*
 * Checks IpRangeMatcher.matches against six specifier and address pairs, four expected to match
 * and two expected not to.
 */
package com.velronia.commons.net;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class IpRangeMatcherTest extends TestCase {

    /**
     * Test initialization. Executed once before each test method is executed.
     * 
     * @throws java.lang.Exception
     */
    @Override
    protected void setUp() throws Exception {
        // Only delegates to TestCase; no fixture state is set up.
        super.setUp();
    }

    /*
     * Tests IpRangeMatcher.matches(String)
     */
    public void testAddressMatching() {

        {
            // Each block builds its own matcher, so no prefix or address carries over between
            // cases.
            String spec = StringDecoder.decode("");
            String addr = StringDecoder.decode("");
            assertTrue(new IpRangeMatcher(spec).matches(addr));
        }
        {
            String spec = StringDecoder.decode("");
            String addr = StringDecoder.decode("");
            assertTrue(new IpRangeMatcher(spec).matches(addr));
        }
        {
            String spec = StringDecoder.decode("");
            String addr = StringDecoder.decode("");
            // Expects false, which matches returns both for an address outside the specifier and
            // for one it cannot resolve.
            assertFalse(new IpRangeMatcher(spec).matches(addr));
        }
        {
            String spec = StringDecoder.decode("");
            String addr = StringDecoder.decode("");
            assertTrue(new IpRangeMatcher(spec).matches(addr));
        }
        {
            String spec = StringDecoder.decode("");
            String addr = StringDecoder.decode("");
            // Second negative case, likewise expecting false.
            assertFalse(new IpRangeMatcher(spec).matches(addr));
        }
        {
            String spec = StringDecoder.decode("");
            String addr = StringDecoder.decode("");
            assertTrue(new IpRangeMatcher(spec).matches(addr));
        }
    }

    /**
     * Clean up, executed once after each test method has been executed.
     * 
     * @throws java.lang.Exception
     */
    @Override
    protected void tearDown() throws Exception {
        // Only delegates to TestCase; nothing is released.
        super.tearDown();
    }
}
