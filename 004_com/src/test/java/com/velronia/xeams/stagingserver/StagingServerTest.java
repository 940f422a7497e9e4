/*
 * Checks that the sender blocklist reports category 1 for a fixed address with bound-domain
 * checking on; the result depends on the configured local domains and the blocklist file.
 */
package com.velronia.xeams.stagingserver;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class StagingServerTest {

    @After
    public void tearDown() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public void testRelayAllowed() {

		SenderBlocklist blocklist = SenderBlocklist.getInstance();
		int category = blocklist.isBlocked(StringDecoder.decode(""), true);
		Assert.assertEquals(1, category);
    }
}
