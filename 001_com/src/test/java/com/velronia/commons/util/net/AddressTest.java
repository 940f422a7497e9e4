/*
 * Checks HostsResolver.getInstance().toIpAddress against fixed inputs and their expected results.
 */
package com.velronia.commons.util.net;

import junit.framework.TestCase;

public class AddressTest extends TestCase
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

    public void testToIpAddress()
    {
        String IP = unnamed.StringDecoder.decode("");
   	     assertEquals(unnamed.StringDecoder.decode(""), HostsResolver.getInstance().toIpAddress(IP));
    	 // Assigning IP inside the expected argument makes the expected value and the input the
    	 // same string. These two assertions therefore require the input to come back unchanged.
    	 assertEquals(IP = unnamed.StringDecoder.decode(""), HostsResolver.getInstance().toIpAddress(IP));
    	 assertEquals(IP = unnamed.StringDecoder.decode(""), HostsResolver.getInstance().toIpAddress(IP));
    	 IP = unnamed.StringDecoder.decode("");
    	 assertEquals(unnamed.StringDecoder.decode(""), HostsResolver.getInstance().toIpAddress(IP));
    }
}
