/*
 * Checks OpenSslVersionChecker against three commands, expecting version 1, then a missing file
 * (-1), then a failing run (-2).
 */
package com.velronia.letsencrypt;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class OpenSslVersionCheckerTest extends TestCase {

    public void checkVersionResults() {
        int ver = new OpenSslVersionChecker().checkVersion(StringDecoder.decode(""));
        assertEquals(1, ver);

        ver = new OpenSslVersionChecker().checkVersion(StringDecoder.decode(""));
        // The -1 result needs a missing path on Windows; on other platforms the checker would try
        // to run it and return a different code.
        assertEquals(-1, ver);

        ver = new OpenSslVersionChecker().checkVersion(StringDecoder.decode(""));
        assertEquals(-2, ver);
    }

    /*
     * (non-Javadoc)
     * @see junit.framework.TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    /*
     * (non-Javadoc)
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        super.tearDown();
    }

}
