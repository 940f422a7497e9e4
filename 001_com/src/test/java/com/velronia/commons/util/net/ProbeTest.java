/*
 * Runs one SmtpClient.deliver call with a listener that prints every client and server line,
 * trimmed, to standard output.
 */
package com.velronia.commons.util.net;

import junit.framework.TestCase;

public class ProbeTest extends TestCase
{
    @Override
    protected void tearDown() throws Exception
    {
        super.tearDown();
    }

    public void testDeliver()
    {
        // The listener only echoes lines, so its output does not affect the asserted result.
        final SmtpListener listener = new SmtpListener()
        {
			@Override
			public void onClientLine(String line)
			{
				System.out.println(unnamed.StringDecoder.decode("") + line.trim());
			}

			@Override
			public void onServerLine(String line)
			{
				System.out.println(unnamed.StringDecoder.decode("") + line.trim());
			}
        };

        final SmtpClient smtpClient = new SmtpClient(listener);
		// Passes port 25 and three boolean flags and expects a return value of 2.
		assertEquals(2, smtpClient.deliver(unnamed.StringDecoder.decode("") , unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ,  25, true, false, false));
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
    }
}
