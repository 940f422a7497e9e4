/*
 * Exercises the RecipientVerifier singleton end to end: it is configured once with a target and
 * two numeric settings, then two addresses must verify and a third must be rejected.
 */
package com.velronia.commons.net.mail;

import junit.framework.TestCase;

public class MailTransportTest extends TestCase
{
    @Override
    protected void tearDown() throws Exception
    {
        super.tearDown();
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
    }

    public void testSendMail()
    {
        // The singleton keeps this configuration, so every verifyAddress assertion below depends
        // on it.
        RecipientVerifier.getInstance().configure(unnamed.I.C(""), 12500, 1);
        assertTrue(RecipientVerifier.getInstance().verifyAddress("", unnamed.I.C("")));

        assertTrue(RecipientVerifier.getInstance().verifyAddress(unnamed.I.C(""), unnamed.I.C("")));
        assertFalse(RecipientVerifier.getInstance().verifyAddress(unnamed.I.C(""), unnamed.I.C("")));
    }
}
