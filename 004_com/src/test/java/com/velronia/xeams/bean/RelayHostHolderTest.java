/*
 * Runs RelayHostHolder.isRelayingAllowed over a series of host, peer and sender-list combinations.
 * It builds a new holder for each case because the relay mode is cached per instance after its
 * first call.
 */
package com.velronia.xeams.bean;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RelayHostHolderTest {
    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * All cases run in this one method with no shared setup, so the first failing assertion stops
     * the remaining cases.
     */
    @Test
    public void testIsRelayingAllowed() {
        String remoteHost = StringDecoder.decode("");
        // The constructor turns a null sender list into an empty one, so any sender passes the
        // sender filter and the outcome rests on the host match.
        String senderDomains = null;
        String host = StringDecoder.decode("");

        RelayHostHolder r = new RelayHostHolder("", host, senderDomains);
        Assert.assertTrue(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));

        remoteHost = StringDecoder.decode("");
        host = StringDecoder.decode("");
        senderDomains = StringDecoder.decode("");

        r = new RelayHostHolder("", host, senderDomains);
        Assert.assertTrue(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));

        remoteHost = StringDecoder.decode("");
        host = StringDecoder.decode("");
        senderDomains = StringDecoder.decode("");

        r = new RelayHostHolder("", host, senderDomains);
        Assert.assertFalse(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));

        // With a null host the method returns false before it reads the null remoteHost.
        remoteHost = null;
        host = null;
        senderDomains = StringDecoder.decode("");

        r = new RelayHostHolder("", host, senderDomains);
        Assert.assertFalse(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));

        remoteHost = StringDecoder.decode("");
        host = StringDecoder.decode("");
        senderDomains = StringDecoder.decode("");

        r = new RelayHostHolder("", host, senderDomains);
        Assert.assertTrue(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));

        remoteHost = StringDecoder.decode("");
        host = StringDecoder.decode("");
        senderDomains = StringDecoder.decode("");

        r = new RelayHostHolder("", host, senderDomains);
        Assert.assertFalse(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));

        remoteHost = StringDecoder.decode("");
        host = StringDecoder.decode("");
        // An empty sender list allows any sender, as the null list did in the first case.
        senderDomains = "";

        r = new RelayHostHolder("", host, senderDomains);
        Assert.assertTrue(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));

        remoteHost = StringDecoder.decode("");
        host = StringDecoder.decode("");
        senderDomains = "";

        r = new RelayHostHolder("", host, senderDomains);
        Assert.assertTrue(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));

        remoteHost = StringDecoder.decode("");
        // The host entry is exactly the peer address, which the test expects to be allowed.
        host = remoteHost;
        senderDomains = "";

        r = new RelayHostHolder("", host, senderDomains);
        Assert.assertTrue(r.isRelayingAllowed(remoteHost, StringDecoder.decode("")));
    }
}
