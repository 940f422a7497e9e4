/*
 * Configures the VerificationCache singleton with a decoded address, port 12500 and the value 1,
 * then checks that two mappings verify and a third does not.
 */
package com.velronia.mail.convert;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ServerConnectionTest extends TestCase {

  /*
   * @see TestCase#tearDown()
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /*
   * @see TestCase#setUp()
   */
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testConnection() {
    VerificationCache mc = VerificationCache.getInstance();
    
    String ip = StringDecoder.decode("");
    int port = 12500;
    
    mc.configure( ip, port, 1);
    // A mapping with an empty first argument is still expected to verify.
    assertTrue( mc.verifyMapping( "", StringDecoder.decode("")));
    assertTrue( mc.verifyMapping( StringDecoder.decode(""), StringDecoder.decode("")));
    assertFalse( mc.verifyMapping( StringDecoder.decode(""), StringDecoder.decode("")));
  }
  
}
