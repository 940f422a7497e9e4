/*
 * Builds HostAddress from four inputs, each with default port 25, and checks the parsed host and
 * port against the expected decoded values.
 */
package com.velronia.commons.util.net.smtp;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HostAddressTest extends TestCase {

   public void testHostParsing() {
      HostAddress ac1 = new HostAddress(StringDecoder.decode(""), 25);
      assertEquals(StringDecoder.decode(""), ac1.host);
      // The port is turned into a string by concatenation, so it is compared as text rather than
      // as a number.
      assertEquals(StringDecoder.decode(""), ac1.port + "");
      ac1 = new HostAddress(StringDecoder.decode(""), 25);
      assertEquals(StringDecoder.decode(""), ac1.host);
      assertEquals(StringDecoder.decode(""), ac1.port + "");
      ac1 = new HostAddress(StringDecoder.decode(""), 25);
      assertEquals(StringDecoder.decode(""), ac1.host);
      assertEquals(StringDecoder.decode(""), ac1.port + "");
      ac1 = new HostAddress(StringDecoder.decode(""), 25);
      assertEquals(StringDecoder.decode(""), ac1.host);
      assertEquals(StringDecoder.decode(""), ac1.port + "");
   }

   protected void tearDown() throws Exception {
      super.tearDown();
   }

   protected void setUp() throws Exception {
      super.setUp();
   }

}
