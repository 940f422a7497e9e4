/*
 * JUnit 3 test case whose four test methods each fail unconditionally with a decoded message, so
 * every run reports four failures; setUp and tearDown only defer to TestCase.
 */
package com.velronia.commons.c;

import junit.framework.TestCase;

import static unnamed.StringDecoder.decode;

public class StubTest extends TestCase {

    /**
     * @see TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    public void testNotImplemented() {
        fail( decode(""));
    }

    public void testNotImplementedTwo() {
        fail( decode(""));
    }

    public void testNotImplementedThree() {
        fail( decode(""));
    }
    
    /**
     * @see TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testNotImplementedFour() {
        fail( decode(""));
    }

}
