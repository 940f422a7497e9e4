/*
 * Checks that a token generated by one ExpiringToken instance is accepted by isValid on a fresh
 * instance. It does this twice, a second apart, and prints each token.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

public class TokenGeneratorTest extends TestCase {

  /**
   * @throws java.lang.Exception
   */
  protected void setUp() throws Exception {
    super.setUp();
  }

  /**
   * @throws java.lang.Exception
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @SuppressWarnings("static-access")
  public void testTokenRoundTrip() {
    ExpiringToken gen = new ExpiringToken();
    String token = gen.generateToken();
    
    assertTrue( new ExpiringToken().isValid(token));
    
    System.out.println(token);
    
    try {
      // sleep is static but is called through the current thread, which is why the static-access
      // warning is suppressed.
      Thread.currentThread().sleep(1000);
    } catch (InterruptedException e) {
    }
    
    gen = new ExpiringToken();
    String token2 = gen.generateToken();
    
    assertTrue( new ExpiringToken().isValid(token2));
    
    System.out.println(token2);
  }

}
